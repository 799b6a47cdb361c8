package com.talrono.judo3ds2.customization

import com.talrono.judo3ds2.requireNotNullOrEmpty
import com.talrono.judo3ds2.validateHexColorCode
import com.talrono.judo3ds2.validatePositiveNumber

/**
 * Customization parameters for CReq/RReq screen labels.
 *
 * @property headingTextColor Hex string of the heading text color (e.g. #FFFFFF).
 * @property headingTextFontName Font name of the heading text (e.g. "Lato Regular").
 * @property headingTextFontSize Font size of heading text (e.g. 14).
 */
class LabelCustomization : Customization(), Cloneable {

    /**
     * Setting this to null or an empty string goes through requireNotNullOrEmpty, which reports
     * the field as "fontName", not by the property name.
     */
    public var headingTextFontName: String? = null
        set(value) {
            field = requireNotNullOrEmpty(value, "fontName")
        }

    public var headingTextColor: String? = null
        set(value) {
            field = validateHexColorCode(value)
        }

    /**
     * The size must pass validatePositiveNumber, so unlike the corner radii elsewhere, zero is not
     * meant to be accepted.
     */
    var headingTextFontSize: Int? = null
        set(value) {
            field = validatePositiveNumber(value, "fontSize")
        }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): LabelCustomization {
        // A shallow copy is enough here because every field holds an immutable String or Int.
        return super.clone() as LabelCustomization
    }
}
