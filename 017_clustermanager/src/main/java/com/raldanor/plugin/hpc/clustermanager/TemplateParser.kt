package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.TemplateData

/**
 * A [TemplateParser] parses cluster template data into a [ClusterTemplate].
 */
interface TemplateParser<T : ClusterTemplate> {
    /**
     * @param data the cluster template data to be parsed
     * @return `true` if the template is supported / understood by this TemplateParser
     */
    fun accept(data: TemplateData): Boolean

    /**
     * Parse the given [TemplateData]
     * @param data the cluster template data to be parsed
     * @return a [ClusterTemplate] object
     */
    fun parse(data: TemplateData): T

    /**
     * A null value counts as missing, the same as an absent key; both throw
     * IllegalArgumentException naming the parameter.
     */
    fun Map<String, String?>.requireParameter(name: String): String =
        this[name] ?: throw IllegalArgumentException("Missing <<$name>> config parameter")

    /**
     * Same rule for untyped maps; the result is non-null, but callers must cast it.
     */
    fun Map<String, Any?>.requireParameter(name: String): Any =
        this[name] ?: throw IllegalArgumentException("Missing <<$name>> config parameter")
}
