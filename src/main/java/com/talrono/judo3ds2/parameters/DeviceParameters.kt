package com.talrono.judo3ds2.parameters

import com.talrono.judo3ds2.model.Warning

/**
 * Parameters collected from the device, in different categories.
 *
 * @property available A [Map] containing the collected parameters that are available.
 * @property unavailable A [Map] containing the collected parameters that are unavailable.
 *
 * @property warnings List of any [Warning]s generated.
 */
data class DeviceParameters(
    var available: MutableMap<String, String> = mutableMapOf(),
    var unavailable: MutableMap<String, String> = mutableMapOf(),
    var warnings: MutableList<Warning> = mutableListOf()
)
