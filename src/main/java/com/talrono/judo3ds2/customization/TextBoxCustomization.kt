package com.talrono.judo3ds2.customization

import com.talrono.judo3ds2.validateHexColorCode
import com.talrono.judo3ds2.validateNonNegativeNumber

/**
 * Customization parameters for CReq/RReq screens' OTP text-input box UI element.
 *
 * @property borderWidth Width of the border of the text box, e.g. 2.
 * @property borderColor Hex string of the border colour (e.g. #FFFFFF) of the text box.
 * @property cornerRadius Radius of the corners of the text box, e.g. 5.
 */
class TextBoxCustomization : Customization(), Cloneable {

    /**
     * Width and corner radius use validateNonNegativeNumber, so zero is meant to be allowed for
     * both.
     */
    public var borderWidth: Int? = null
        set(value) {
            // The property name is passed in, so any error message names the field that was set.
            field = validateNonNegativeNumber(value, ::borderWidth.name)
        }

    var borderColor: String? = null
        set(value) {
            field = validateHexColorCode(value)
        }

    var cornerRadius: Int? = null
        set(value) {
            field = validateNonNegativeNumber(value, ::cornerRadius.name)
        }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): TextBoxCustomization {
        // The copy shares field values with the original, which is fine because they are
        // immutable.
        return super.clone() as TextBoxCustomization
    }
}
