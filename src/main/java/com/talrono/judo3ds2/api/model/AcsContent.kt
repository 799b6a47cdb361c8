/*
 * Groups an ACS URL with two ephemeral public keys held as JSON objects.
 */
package com.talrono.judo3ds2.api.model

import net.minidev.json.JSONObject

internal data class AcsContent(
    val acsURL: String,
    val acsEphemPubKey: JSONObject,
    val sdkEphemPubKey: JSONObject
)
