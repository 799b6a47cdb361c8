package com.talrono.judo3ds2.customization

import com.talrono.judo3ds2.validateHexColorCode
import com.talrono.judo3ds2.validateNonNegativeNumber

/**
 * Customization parameters for CReq/RReq screens' default button UI elements.
 *
 * @property backgroundColor Hex string of the button's background color (e.g. #FFFFFF).
 * @property cornerRadius Radius of the corners of the button, e.g. 5.
 */
class ButtonCustomization : Customization(), Cloneable {

    /**
     * The setter runs the value through validateHexColorCode, so whatever that check accepts or
     * throws decides what can be stored here.
     */
    public var backgroundColor: String? = null
        set(value) {
            field = validateHexColorCode(value)
        }

    var cornerRadius: Int? = null
        set(value) {
            field = validateNonNegativeNumber(value, ::cornerRadius.name)
        }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ButtonCustomization {
        // Object.clone makes a shallow copy, so the clone holds the same String and Int references
        // as the original.
        return super.clone() as ButtonCustomization
    }
}
