/*
 * Holds two string maps, an optional list, and DV defaulting to "1.4".
 */
package com.talrono.judo3ds2.model

data class DeviceData(val DD: Map<String, String>,
                      val DPNA: Map<String, String>?,
                      val SW: List<String>?,
                      val DV: String = "1.4")
