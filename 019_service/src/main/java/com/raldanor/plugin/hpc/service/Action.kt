/*
 * Actions run against an HpcEnvironment to produce R, with defaults for a success element and the
 * first stored cluster or rule id.
 */
package com.raldanor.plugin.hpc.service

import com.ef.EFSuccess
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ClusterData
import org.w3c.dom.Element

interface Action<R> {
    fun execute(env: HpcEnvironment): R

    fun success(message: String = "ok"): Element = EFSuccess(message).toElement()

    fun retrieveFirstClusterId(storage: Storage): String? =
        storage.listClusters().firstOrNull()?.id

    /**
     * Throws NoSuchElementException when no rules are stored, unlike the cluster lookup above,
     * which returns null.
     */
    fun retrieveFirstRuleId(storage: Storage): String =
        storage.listRules().first().id
}
