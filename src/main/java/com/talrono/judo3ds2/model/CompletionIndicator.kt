/*
 * Y or N as sent on the wire; toString gives the letter.
 */
package com.talrono.judo3ds2.model

enum class CompletionIndicator(val value: String) {
    COMPLETE("Y"),
    INCOMPLETE("N");

    override fun toString() = value
}
