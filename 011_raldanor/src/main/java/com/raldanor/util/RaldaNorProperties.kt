/*
 * Typed property lookup where each key carries its value type; property() substitutes a default
 * for a null optional value.
 */
package com.raldanor.util

interface RaldaNorProperties {

    fun <Value> requiredProperty(key: EfProperty<Value>): Value
    fun <Value> optionalProperty(key: EfProperty<Value>): Value?
    fun <Value> property(key: EfProperty<Value>, default: Value): Value = this.optionalProperty(key) ?: default

    interface EfProperty<out T> { val key: T }

    enum class Strings(key: String? = null) : EfProperty<String> {
        EF_ROOT,
        EF_SPOOLER_DIR,
        EF_TMP_DIR("ef.tmp.dir");

        /**
         * EF_TMP_DIR resolves to "ef.tmp.dir", while EF_ROOT falls back to its enum name.
         */
        override val key: String = key ?: name
    }
}
