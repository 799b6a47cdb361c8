/*
 * UI kinds as two-digit codes; toString gives the code, so HTML prints 05.
 */
package com.talrono.judo3ds2.api.model

enum class AcsUiType(val value: String) {
    TEXT("01"),
    SINGLE_SELECT("02"),
    MULTI_SELECT("03"),
    OOB("04"),
    HTML("05");

    override fun toString() = value
}
