/*
 * Each setter assigns the field the result of a validator instead of the raw value, so subclasses
 * inherit the same checks for font name, color and size.
 */
package com.talrono.judo3ds2.customization

import com.talrono.judo3ds2.requireNotNullOrEmpty
import com.talrono.judo3ds2.validateHexColorCode
import com.talrono.judo3ds2.validatePositiveNumber

/**
 * Text settings shared by every customization.
 */
open class Customization {

    var textFontName: String? = null
        set(value) {
            field = requireNotNullOrEmpty(value, "fontName")
        }

    var textColor: String? = null
        set(value) {
            field = validateHexColorCode(value)
        }

    var textFontSize: Int? = null
        set(value) {
            field = validatePositiveNumber(value, "fontSize")
        }
}
