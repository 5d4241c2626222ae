/*
 * Builds a pie chart XML document of free versus busy job slots across a cluster's hosts. The
 * cluster id is resolved the same way as for the host list, with a blank id falling back to
 * retrieveFirstClusterId. The chart's width and height come from the environment.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsSlotsChartAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
        return execute(env, clusterId, env.chartWidth(), env.chartHeight())
    }

    private fun execute(env: HpcEnvironment, clusterId: String?, width: String, height: String): String {
        // With no cluster id, the output element is returned empty, with no chart inside.
        clusterId ?: return "<ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'></ef:output>"
        var totalSlots = 0
        var busySlots = 0
        // The total adds each host's jobSlots and the busy count adds its running jobs. For hosts
        // with 4 and 8 slots and 3 running jobs, the series is "9,3" and the labels read "Free
        // (9),Busy (3)".
        env.clusterManager().listHosts(clusterId).forEach {
            totalSlots += it.jobSlots
            busySlots += it.usage.runningJobs
        }

        // Width and height are escaped because they are strings placed inside attribute values,
        // while the slot counts are integers and go in as they are. trimIndent strips the shared
        // leading indent.
        return """
            <ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>
                <ch:chart xmlns:ch="http://www.raldanor.com/2010/chart">
                   <ch:data>
                      <ch:series>${totalSlots - busySlots},$busySlots</ch:series>
                      <ch:labels>Free (${totalSlots - busySlots}),Busy ($busySlots)</ch:labels>
                   </ch:data>
                    <ch:view type="pie" width="${escapeXmlAttribute(width)}" height="${escapeXmlAttribute(height)}">
                       <ch:option name="is3D">false</ch:option>
                       <ch:option name="legend">bottom</ch:option>
                       <ch:option name="legendOrientation">vertical</ch:option>
                       <ch:option name="colors">99CC00,3399CC</ch:option>
                    </ch:view>
                </ch:chart>   
            </ef:output>
        """.trimIndent()
    }

    /**
     * Replaces the five predefined XML entity characters one character at a time, so an existing
     * "&amp;" becomes "&amp;amp;".
     */
    private fun escapeXmlAttribute(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
