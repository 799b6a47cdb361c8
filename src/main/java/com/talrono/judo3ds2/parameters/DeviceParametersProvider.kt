/*
 * Contract for one source of device parameters, gathered on request.
 */
package com.talrono.judo3ds2.parameters

interface DeviceParametersProvider {
    fun retrieveParameters(): DeviceParameters
}
