/*
 * Renders strings as a quoted JavaScript call argument list ending in a semicolon, e.g. ["a", "b"]
 * gives "('a', 'b');" and an empty list gives "();".
 */
package com.raldanor.plugin.hpc.service.actions

internal object ActionRendererParameterList : (List<String>) -> String {
    override fun invoke(parameterList: List<String>) =
            parameterList.joinToString(", ", "(", ");", transform = ActionRendererQuoteArgument)
}
