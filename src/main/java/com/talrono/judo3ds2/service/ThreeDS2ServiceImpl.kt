/*
 * Runs the SDK lifecycle around one isSDKInitialized flag. initialize stores the application
 * context, calls the SDK app ID helper, gathers device data once and stores the UI customization.
 * createTransaction, getWarnings and getSDKVersion throw unless the flag is set, and cleanup
 * clears it. Every transaction reuses the device data gathered at initialize.
 */
package com.talrono.judo3ds2.service

import android.content.Context

import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.exception.SDKAlreadyInitializedException
import com.talrono.judo3ds2.exception.SDKNotInitializedException
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.parameters.DeviceParametersGatheringService
import com.talrono.judo3ds2.parameters.DeviceParametersGatheringServiceImpl
import com.talrono.judo3ds2.requireNotNull
import com.talrono.judo3ds2.security.CertificatePublicKeyProvider
import com.talrono.judo3ds2.security.EncryptionService
import com.talrono.judo3ds2.transaction.Transaction
import com.talrono.judo3ds2.transaction.TransactionImpl
import com.talrono.judo3ds2.validateMessageVersion
import com.talrono.judo3ds2.validateTenByteString

import java.util.Locale

class ThreeDS2ServiceImpl : ThreeDS2Service {

    /**
     * Both lateinit fields are set only in initialize; reading them earlier would throw, which the
     * flag checks keep from happening.
     */
    private lateinit var deviceData: DeviceData
    private lateinit var initializedContext: Context

    private var isSDKInitialized = false

    /**
     * This is internal and mutable, so it can be swapped within the module before initialize.
     * Warnings, version and cleanup all go through it.
     */
    internal var parametersGatheringService: DeviceParametersGatheringService =
        DeviceParametersGatheringServiceImpl()

    override fun initialize(
        applicationContext: Context,
        configParameters: ConfigParameters,
        locale: Locale,
        uiCustomization: UiCustomization?
    ) {
        // A second call without cleanup throws instead of gathering device data again.
        if (isSDKInitialized) {
            throw SDKAlreadyInitializedException()
        }

        requireNotNull(configParameters, "configParameters")
        this.initializedContext = requireNotNull(applicationContext, "applicationContext")
        // The helper's return value is discarded here.
        SharedPreferenceHelper(this.initializedContext).getOrGenerateNewSdkAppId()

        deviceData = parametersGatheringService.retrieveParameters(this.initializedContext)
        // This is stored in the companion, so it is shared by all instances and is not reset by
        // cleanup.
        ThreeDS2ServiceImpl.uiCustomization = uiCustomization
        isSDKInitialized = true
    }

    override fun createTransaction(
        directoryServerID: String,
        messageVersion: String?
    ): Transaction {
        if (!isSDKInitialized) {
            throw SDKNotInitializedException()
        }

        // Both inputs are validated before any transaction parts are built, and a null
        // messageVersion also goes through the validator.
        val validDirectoryServerId = validateTenByteString(directoryServerID, "directoryServerID")
        val validVersion = validateMessageVersion(messageVersion)

        // Each transaction gets its own EncryptionService and preference helper, plus a public key
        // provider that reads the initialized context's assets for this directory server ID.
        return TransactionImpl(
            deviceData,
            validVersion,
            validDirectoryServerId,
            EncryptionService(),
            SharedPreferenceHelper(initializedContext),
            CertificatePublicKeyProvider(initializedContext.assets, validDirectoryServerId)
        )
    }

    override fun getWarnings(): List<Warning> {
        if (!isSDKInitialized) {
            throw SDKNotInitializedException()
        }
        return parametersGatheringService.getWarnings()
    }

    override fun cleanup(applicationContext: Context) {
        requireNotNull(applicationContext, "applicationContext")
        // This succeeds only with a context equal to the one initialize stored; otherwise, or when
        // not initialized, it throws SDKNotInitializedException. The device data and context stay
        // set, but the cleared flag blocks their use until initialize runs again.
        if (isSDKInitialized && applicationContext == this.initializedContext) {
            parametersGatheringService.cleanUp()
            isSDKInitialized = false
            return
        }

        throw SDKNotInitializedException()
    }

    override fun getSDKVersion(): String {
        if (!isSDKInitialized) {
            throw SDKNotInitializedException()
        }

        return parametersGatheringService.getSDKVersion()
    }

    companion object {
        var uiCustomization: UiCustomization? = null
    }
}
