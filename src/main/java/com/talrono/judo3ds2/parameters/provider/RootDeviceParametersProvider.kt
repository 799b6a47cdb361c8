/*
 * Holds one DeviceParameters instance that subclasses fill from their init blocks and callers read
 * through retrieveParameters; setParameter routes each entry into the available or unavailable
 * map, keyed by its type code.
 */
package com.talrono.judo3ds2.parameters.provider

import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason
import com.talrono.judo3ds2.parameters.DeviceParameters
import com.talrono.judo3ds2.parameters.DeviceParametersProvider

open class RootDeviceParametersProvider : DeviceParametersProvider {

    /**
     * Initialized before any subclass init block runs, because the superclass constructor finishes
     * first, so setParameter calls there already have a target; retrieveParameters returns this
     * same instance.
     */
    private val parameters = DeviceParameters()

    override fun retrieveParameters(): DeviceParameters = parameters

    /**
     * A reason wins over any value; a null or blank value with no reason is stored as unavailable
     * with VALUE_RETURNED_IS_NULL_OR_BLANK. Repeating a type overwrites its entry only in the map
     * that call writes to.
     */
    fun setParameter(
        type: DeviceParameterType,
        value: String? = null,
        reason: DeviceParameterUnavailabilityReason? = null
    ) {
        val paramName = type.code

        // An explicit reason or a blank value marks the parameter as unavailable
        if (reason != null || value.isNullOrBlank()) {
            val storedValue = reason?.code ?: DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK.code
            parameters.unavailable[paramName] = storedValue
        } else {
            parameters.available[paramName] = value
        }
    }

    fun setParameters(types: List<DeviceParameterType>, reason: DeviceParameterUnavailabilityReason) {
        types.forEach { setParameter(it, reason = reason) }
    }

    fun setWarning(warning: Warning) {
        parameters.warnings.add(warning)
    }
}
