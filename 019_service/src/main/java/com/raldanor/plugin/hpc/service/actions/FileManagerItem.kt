/*
 * Holds one file-manager entry whose four private string fields are exposed only as XML
 * attributes.
 */
package com.raldanor.plugin.hpc.service.actions

import javax.xml.bind.annotation.XmlAttribute

@Suppress("unused")
data class FileManagerItem(
    @XmlAttribute
    private val type: String,
    @XmlAttribute
    private val modified: String,
    @XmlAttribute
    private val size: String,
    @XmlAttribute
    private val name: String
)
