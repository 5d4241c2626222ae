/*
 * Holds one ACL rule: a select pattern, a selector type and a priority, which can be read from an
 * XML element.
 */
package com.raldanor.model.service

import org.w3c.dom.Element

data class ApplyACLInfo(val pattern: String,
                        val selectorType: String = "simple",
                        val priority: String = "deny") {
    /**
     * Missing or unrecognised attributes fall back to the defaults, so a priority of "permit"
     * becomes "deny".
     */
    constructor(element: Element) : this(
            element.getAttribute("select"),
            element.getAttribute("selectorType")
                    .let { if (it in setOf("simple", "xpath")) it else "simple" },
            element.getAttribute("priority")
                    .let { if (it in setOf("allow", "deny")) it else "deny" }

    )
}
