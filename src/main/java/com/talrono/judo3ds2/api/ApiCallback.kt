/*
 * Models an API call's outcome: either a response with a possibly null body, or a failure carrying
 * an IOException.
 */
package com.talrono.judo3ds2.api

import java.io.IOException

internal sealed class ApiCallback {
    data class OnResponse(
        val body: String?
    ) : ApiCallback()

    data class OnFailure(
        val exception: IOException
    ) : ApiCallback()
}
