/*
 * Message and optional protocol code given to the app's runtimeError callback.
 */
package com.talrono.judo3ds2.model

data class RuntimeErrorEvent(val errorCode: String?, val errorMessage: String)
