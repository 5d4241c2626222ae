/*
 * Adapts a job action item to a string by calling its own XML marshalling.
 */
package com.raldanor.plugin.hpc.service.actions

internal object JobActionItemXml : (ListJobActionsAction.JobActionItem) -> CharSequence {
    override fun invoke(item: ListJobActionsAction.JobActionItem) = item.marshalToXml()
}
