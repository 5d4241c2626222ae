package com.raldanor.plugin.hpc.common.model

/**
 * A parsed cluster template: what it offers and the backend name that builds clusters from it.
 */
interface ClusterTemplate {
    val templateInfo: TemplateInfo
    val backend: String
}
