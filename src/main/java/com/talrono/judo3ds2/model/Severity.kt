/*
 * Three warning levels, declared in order from LOW to HIGH.
 */
package com.talrono.judo3ds2.model

enum class Severity {
    LOW,
    MEDIUM,
    HIGH
}
