/*
 * Names the two kinds of entity: clusters and applications.
 */
package com.raldanor.plugin.hpc.common.model

enum class Entity {
    CLUSTER,
    APPLICATION
}
