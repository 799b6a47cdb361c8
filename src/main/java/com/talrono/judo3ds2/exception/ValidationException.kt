package com.talrono.judo3ds2.exception

import com.talrono.judo3ds2.MAX_SUPPORTED_MESSAGE_VERSION

/**
 * A CRes data element that is missing or not in the required format.
 */
open class ValidationException(
    errorCode: String,
    errorDetail: String,
    errorDescription: String = errorDetail
) : ProtocolErrorException("CRes", MAX_SUPPORTED_MESSAGE_VERSION, errorCode, errorDetail, errorDescription)
