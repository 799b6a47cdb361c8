package com.talrono.judo3ds2.service

import android.content.Context

import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.exception.InvalidInputException
import com.talrono.judo3ds2.exception.SDKAlreadyInitializedException
import com.talrono.judo3ds2.exception.SDKNotInitializedException
import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.transaction.Transaction

import java.util.Locale

/**
 * Lifecycle contract for the SDK: initialize once, then create transactions, then clean up with
 * the same context.
 */
interface ThreeDS2Service {

    /**
     * Initializes the SDK. This should be called before any other calls to this ThreeDS2Service,
     * and the cleanup function should be called after the SDK is no longer required.
     * Once the SDK is initialized, the [createTransaction] can be called.
     *
     * @param configParameters The [ConfigParameters] object to setup required parameters of the session.
     * @param uiCustomization optional The [UiCustomization] object to allow customization of the UI
     * and dialogs used in the 3DS2 authentication flow.
     *
     * @throws InvalidInputException if a required parameter is missed or is invalid
     * @throws SDKAlreadyInitializedException if the SDK has already been initialized.
     */
    @Throws(InvalidInputException::class, SDKAlreadyInitializedException::class, SDKRuntimeException::class)
    fun initialize(applicationContext: Context,
                   configParameters: ConfigParameters,
                   locale: Locale,
                   uiCustomization: UiCustomization?)

    /**
     * Creates the new transaction with the [directoryServerID] specified.
     *
     * @param directoryServerID The directory server ID to use for the created [Transaction].
     * @param messageVersion The required version of the authentication message data format
     *
     * @returns A [Transaction] with the values created for the specific authentication session
     *
     * @throws SDKNotInitializedException if the [initialize] has not been called.
     * @throws InvalidInputException if a required parameter is missed or is invalid
     */
    @Throws(InvalidInputException::class, SDKNotInitializedException::class, SDKRuntimeException::class)
    fun createTransaction(directoryServerID: String, messageVersion: String? = null): Transaction

    /**
     * Retrieve a list of warning messages when gathering the mobile device parameters.
     *
     * @throws SDKNotInitializedException if the [initialize] has not been called.
     */
    @Throws(SDKNotInitializedException::class)
    fun getWarnings(): List<Warning>

    /**
     * Cleans up the SDK. It should be called once you are done working with the SDK.
     *
     * @throws SDKNotInitializedException if the [initialize] has not been called, or if the
     * application context is not the same one that was used to initialize the SDK.
     */
    @Throws(SDKNotInitializedException::class, InvalidInputException::class)
    fun cleanup(applicationContext: Context)

    /**
     * Returns the current version of the ThreeDS2 SDK
     *
     * @throws SDKNotInitializedException if the [initialize] has not been called.
     */
    @Throws(SDKNotInitializedException::class, SDKRuntimeException::class)
    fun getSDKVersion(): String
}
