/*
 * One shared Gson instance, used by the toJson extension on any object.
 */
package com.talrono.judo3ds2.api

import com.google.gson.Gson

internal object JsonParser {
    val gson = Gson()
}

internal fun Any.toJson(): String = JsonParser.gson.toJson(this)
