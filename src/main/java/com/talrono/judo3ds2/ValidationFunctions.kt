/*
 * Validates data in two ways: checks on values supplied by the caller throw InvalidInputException,
 * and checks on received message fields throw ValidationException or IncorrectEncodingException
 * carrying a numeric error code and, in some cases, a description. The codes used are "201"
 * (missing field), "202" (unrecognized critical extension), "203" (bad format or size), "301"
 * (mismatched value) and "302" (undecodable encoding). Most checks let null through and reject
 * only values that are present but wrong. Message versions are parsed as "major.minor.patch"
 * through the private String helpers at the end of the file and compared as KotlinVersion values.
 */
package com.talrono.judo3ds2

import android.graphics.Color
import com.google.common.io.BaseEncoding
import com.talrono.judo3ds2.api.model.RECOGNIZED_MESSAGE_EXTENSIONS
import com.talrono.judo3ds2.exception.IncorrectEncodingException
import com.talrono.judo3ds2.exception.InvalidInputException
import com.talrono.judo3ds2.exception.ValidationException
import java.util.UUID
import kotlin.KotlinVersion

/**
 * This is the default version when none is given and the highest version validateMessageVersion
 * accepts.
 */
internal const val MAX_SUPPORTED_MESSAGE_VERSION = "2.2.0"

internal const val FORMAT_ERROR_DESCRIPTION =
    "Data element not in the required format or value is invalid as defined in Table A.1"

@Throws(InvalidInputException::class)
internal fun <T : Any> requireNotNull(value: T?, propertyName: String): T {
    return value ?: throw InvalidInputException("'$propertyName' is mandatory, but was not provided.")
}

@Throws(ValidationException::class)
internal inline fun <reified T : Enum<T>> validateFormatByEnum(value: String?, propertyName: String) {
    if (value.isNullOrEmpty()) {
        throw ValidationException("201", "The field $propertyName shall be present")
    }
    try {
        // The first attempt matches by constant name, for example "CHALLENGE"; if T overrides
        // toString, the fallback below also accepts that text.
        enumValueOf<T>(value)
    } catch (e: Exception) {
        // Fall back to matching the enum's string representation
        try {
            // first throws NoSuchElementException when no constant matches, and the catch below
            // turns that into error "203".
            enumValues<T>().first { it.toString() == value }
        } catch (e: Exception) {
            throw ValidationException(
                "203",
                "$propertyName - is in invalid format",
                FORMAT_ERROR_DESCRIPTION
            )
        }
    }
}

@Throws(ValidationException::class)
internal fun validateIsEqualTo(
    received: String,
    value: String?,
    propertyName: String,
    errorCode: String? = null,
    errorDescription: String? = null
) {
    if (received != value)
        throw ValidationException(
            errorCode ?: "301",
            "$propertyName received was invalid.",
            errorDescription ?: "Transaction ID received is not valid for the receiving component."
        )
}

@Throws(ValidationException::class)
internal fun validateUUID(value: String?) {
    try {
        // The round trip rejects input that UUID.fromString accepts but that does not match its
        // canonical lowercase form, such as uppercase hex digits; a null value also throws and
        // ends up as "203".
        if (UUID.fromString(value).toString() != value) throw Exception()
    } catch (e: Exception) {
        throw ValidationException("203", "Invalid UUID")
    }
}

@Throws(ValidationException::class)
internal fun validateNullOrEmpty(value: String?, propertyName: String) {
    if (value == null || value.isEmpty())
        throw ValidationException("201", "The field $propertyName shall be present")
}

@Throws(ValidationException::class)
internal fun <T> validateNullOrEmptyList(list: List<T>?, propertyName: String) {
    if (list == null || list.isEmpty())
        throw ValidationException("201", "The field $propertyName shall be present")
}

@Throws(ValidationException::class)
internal fun validateOptionalString(value: String?, propertyName: String) {
    // Unlike validateNullOrEmpty, null is allowed here and only an empty string fails, with code
    // "203" instead of "201".
    if (value != null && value.isEmpty()) {
        throw ValidationException("203", "The field $propertyName shall be present")
    }
}

@Throws(ValidationException::class)
internal fun validateStringWithoutNumbers(value: String?, propertyName: String) {
    // Any single digit anywhere fails the check, so "Smith2" is rejected and "Smith" passes; null
    // passes.
    if (value != null && value.matches(Regex(".*\\d.*"))) {
        throw ValidationException(
            "203",
            "$propertyName - is in invalid format",
            FORMAT_ERROR_DESCRIPTION
        )
    }
}

@Throws(ValidationException::class)
internal fun validateStringLength(value: String?, length: Int, propertyName: String) {
    // The length is counted in UTF-16 chars, and a value exactly `length` long passes.
    if (value != null && value.length > length) {
        throw ValidationException("203", "The field $propertyName length should be less or equal than $length")
    }
}

@Throws(ValidationException::class)
internal fun validateMessageExtensionCriticality(name: String?, isCritical: Boolean?) {
    // An unrecognized extension fails only when it is marked critical; if isCritical is null or
    // false, the extension is accepted.
    if (name !in RECOGNIZED_MESSAGE_EXTENSIONS && isCritical == true) {
        throw ValidationException("202", "Message extension not recognized")
    }
}

@Throws(ValidationException::class)
internal fun <T> validateListSize(list: List<T>?, maxSize: Int, propertyName: String) {
    if (list != null && list.size > maxSize) {
        throw ValidationException(
            "203",
            "The field $propertyName size should be less or equal than $maxSize"
        )
    }
}

@Throws(InvalidInputException::class)
internal fun requireNotNullOrEmpty(value: String?, propertyName: String): String {
    if (value.isNullOrEmpty()) {
        throw InvalidInputException("'$propertyName' is mandatory, but was not provided.")
    }

    // isNullOrEmpty has a contract, so here value is smart-cast to a non-null String.
    return value
}

@Throws(InvalidInputException::class)
internal fun validateTenByteString(value: String?, propertyName: String): String {
    val notNullOrEmpty = requireNotNullOrEmpty(value, propertyName)
    // The size is counted in UTF-8 bytes, not chars, so "A000000003" passes, while a ten-char
    // string containing a non-ASCII character is longer than ten bytes and fails.
    if (notNullOrEmpty.toByteArray().size != 10) {
        throw InvalidInputException("$propertyName=$value is not a valid 10-byte string.")
    }

    return notNullOrEmpty
}

@Throws(InvalidInputException::class)
internal fun String.isAtLeast(major: Int, minor: Int): Boolean {
    // For example, "2.1.0".isAtLeast(2, 1) builds KotlinVersion(2, 1, 0) and returns true; a
    // version string with fewer than three parts throws InvalidInputException.
    return KotlinVersion(getMajor(), getMinor(), getPatch()).isAtLeast(major, minor)
}

@Throws(InvalidInputException::class)
internal fun validateMessageVersion(messageVersion: String?): String {
    if (messageVersion == null) {
        // Passing no version selects the highest supported one.
        return MAX_SUPPORTED_MESSAGE_VERSION
    }
    // The check is whether 2.2.0 is at least the requested version: "2.1.0" passes and is returned
    // as given, "2.3.0" throws, and "2.2" throws the formatting error because it has no patch
    // part.
    if (!KotlinVersion(
            MAX_SUPPORTED_MESSAGE_VERSION.getMajor(),
            MAX_SUPPORTED_MESSAGE_VERSION.getMinor(),
            MAX_SUPPORTED_MESSAGE_VERSION.getPatch()
        ).isAtLeast(
            messageVersion.getMajor(),
            messageVersion.getMinor(),
            messageVersion.getPatch()
        )
    ) {
        throw InvalidInputException("The $messageVersion protocol version is unsupported.")
    }

    return messageVersion
}

@Throws(InvalidInputException::class)
internal fun validateHexColorCode(hexColorCode: String?): String? {
    return try {
        // The string is parsed only to check it; it is returned unchanged instead of the parsed
        // int. Null passes through, and Color.parseColor also accepts its named colors such as
        // "red".
        hexColorCode?.let(Color::parseColor)?.let { hexColorCode }
    } catch (e: IllegalArgumentException) {
        throw InvalidInputException(
            "‘hexColorCode’ should be provided in Hex Format (e.g. #999999).",
            e
        )
    }
}

@Throws(InvalidInputException::class)
internal fun validatePositiveNumber(number: Int?, propertyName: String): Int? {
    // Null passes through, 0 and negative values are rejected.
    return number?.let { if (it > 0) it else throw InvalidInputException("$propertyName should be a positive value.") }
}

@Throws(InvalidInputException::class)
internal fun validateNonNegativeNumber(number: Int?, propertyName: String): Int? {
    return number?.let {
        // 0 is accepted here, unlike validatePositiveNumber.
        if (it >= 0) it else throw InvalidInputException("$propertyName should be a non-negative value.")
    }
}

@Throws(InvalidInputException::class)
internal fun validateChallengeTimeOut(timeOut: Int): Int {
    // 5 is the smallest value accepted; 4 throws.
    if (timeOut >= 5) return timeOut
    throw InvalidInputException("Invalid time out value. Minimum time out should be 5 minutes.")
}

@Throws(ValidationException::class)
internal fun validateACSHTML(value: String, propertyName: String) {
    // This uses the padded base64url alphabet, so trailing '=' padding is accepted here, whereas
    // JSON fields are checked with padding omitted.
    if (!value.isValidBase64URLEncodedString(false)) {
        throw ValidationException("203", "$propertyName - is in invalid format", FORMAT_ERROR_DESCRIPTION)
    }
}

@Throws(IncorrectEncodingException::class)
internal fun validateJSONBase64URLEncodedString(value: String, propertyName: String) {
    // A failure here is reported as an encoding error with code "302", not as a format error.
    if (!value.isValidBase64URLEncodedString()) {
        throw IncorrectEncodingException(
            "302",
            "Property $propertyName could not be decrypted by the receiving system due to technical or other reason",
            "Unable to decrypt message"
        )
    }
}

private fun String.isValidBase64URLEncodedString(omitPadding: Boolean = true): Boolean {
    // Inside `with`, `this` is the encoding, so the string being checked must be reached through
    // the labelled receiver.
    return with(BaseEncoding.base64Url()) {
        if (omitPadding) {
            // With padding omitted, a '=' character is outside the alphabet, so padded input
            // cannot be decoded.
            omitPadding().canDecode(this@isValidBase64URLEncodedString)
        } else {
            canDecode(this@isValidBase64URLEncodedString)
        }
    }
}

private fun String.getMajor(): Int = getNumberFromMessageVersionAtPosition(0)

private fun String.getMinor(): Int = getNumberFromMessageVersionAtPosition(1)

private fun String.getPatch(): Int = getNumberFromMessageVersionAtPosition(2)

private fun String.getNumberFromMessageVersionAtPosition(position: Int): Int {
    try {
        return split(".")[position].toInt()
    } catch (e: Exception) {
        throw InvalidInputException("The $this protocol version is wrongly formatted.")
    }
}
