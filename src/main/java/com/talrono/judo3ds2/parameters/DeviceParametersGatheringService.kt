/*
 * Contract for gathering device data and warnings, clearing warnings, and giving the supported
 * protocol version.
 */
package com.talrono.judo3ds2.parameters

import android.content.Context
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.Warning

interface DeviceParametersGatheringService {
    fun retrieveParameters(context: Context): DeviceData
    fun getWarnings(): List<Warning>
    fun cleanUp()
    fun getSDKVersion(): String
}
