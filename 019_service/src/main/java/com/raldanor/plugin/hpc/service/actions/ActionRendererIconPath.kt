/*
 * Builds the icon directory path under a root context, e.g. "ef" gives
 * "/ef/third-party/fugue-icons/icons".
 */
package com.raldanor.plugin.hpc.service.actions

internal object ActionRendererIconPath : (String) -> String {
    override fun invoke(efRootContext: String) = "/$efRootContext/third-party/fugue-icons/icons"
}
