/*
 * Builds the grid actions XML path for a root context and action type, e.g. "ef" and "job" give
 * "/ef/hpc/lib/xml/grid.hpc.job.actions.xml".
 */
package com.raldanor.plugin.hpc.service.actions

internal object ActionRendererGridPath : (String, String) -> String {
    override fun invoke(efRootContext: String, actionType: String) =
            "/$efRootContext/hpc/lib/xml/grid.hpc.$actionType.actions.xml"
}
