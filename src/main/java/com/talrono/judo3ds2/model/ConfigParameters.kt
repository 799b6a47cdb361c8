package com.talrono.judo3ds2.model

import com.google.common.collect.ArrayListMultimap
import com.talrono.judo3ds2.exception.InvalidInputException
import com.talrono.judo3ds2.requireNotNullOrEmpty

/**
 * Extra key-value pairs that can be added during the configuration of the SDK.
 *
 * A null or empty group stores the value as a simple single value under its name.
 * Grouping stores name-value pairs under the group and enables values with the same name.
 *
 * `paramName` and `paramValue` are mandatory.
 */
class ConfigParameters {

    /**
     * Ungrouped entries store a String under the parameter name; grouped entries store Pair(name,
     * value) under the group key. Both kinds share this map, so a group key equal to an ungrouped
     * name mixes the two kinds; each lookup takes only its own kind.
     */
    private val multimap = ArrayListMultimap.create<String, Any>()

    @Throws(InvalidInputException::class)
    fun addParam(group: String?, paramName: String?, paramValue: String?) {
        val name = requireNotNullOrEmpty(paramName, "paramName")
        val value = requireNotNullOrEmpty(paramValue, "paramValue")

        // An empty group counts as no group, so ("", "a", "1") and (null, "a", "1") store the same
        // entry.
        if (group.isNullOrEmpty()) {
            multimap.put(name, value)
        } else {
            multimap.put(group, Pair(name, value))
        }
    }

    @Throws(InvalidInputException::class)
    fun getParamValue(group: String?, paramName: String?): String? {
        var value: String? = null
        val name = requireNotNullOrEmpty(paramName, "paramName")

        if (group.isNullOrEmpty()) {
            // Duplicate ungrouped names keep every value, but only the first one added is
            // returned.
            value = multimap.get(name).filterIsInstance<String>().getOrNull(0)
        } else {
            val values = multimap.get(group)
            // The loop does not stop at a match, so the last pair with this name wins. For
            // example, adding a=1 then a=2 in one group returns "2".
            for (any in values) {
                val pair = any as? Pair<String, String> ?: continue
                if (pair.first == name) {
                    value = pair.second
                }
            }
        }

        return value

    }

    @Throws(InvalidInputException::class)
    fun removeParam(group: String?, paramName: String?): String? {
        var value: String? = null
        val name = requireNotNullOrEmpty(paramName, "paramName")

        if (group.isNullOrEmpty()) {
            // Only the first value is removed; later duplicates stay, and the next lookup returns
            // the next one.
            value = multimap.get(name).filterIsInstance<String>().getOrNull(0)
            multimap.remove(name, value)
        } else {
            val values = multimap.get(group)
            val iterator = values.iterator()
            while (iterator.hasNext()) {
                val pair = iterator.next() as? Pair<String, String> ?: continue
                if (pair.first == name) {
                    value = pair.second
                    // Every pair in the group with this name is removed, and the value of the last
                    // one removed is returned.
                    iterator.remove()
                }
            }
        }

        return value
    }
}
