/*
 * Immutable record carrying the same id, message and severity fields as WarningType entries.
 */
package com.talrono.judo3ds2.model

data class Warning(val id: String, val message: String, val severity: Severity)
