/*
 * Wraps a spooler file listing for JAXB marshalling: each SpoolerFileInfo becomes a
 * FileManagerItem element, alongside attributes for vroot, path, sort key and the sorted and
 * filtered flags.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import kotlin.jvm.JvmStatic

/**
 * JAXB creates instances through the factory method named here, since the class has no no-argument
 * constructor.
 */
@XmlRootElement(name = "items", namespace = "http://www.raldanor.com/2009/fm")
@XmlType(factoryMethod = "createInstanceJAXB")
class FileManagerItems(
    @XmlAttribute
    private val vroot: String,
    @XmlAttribute
    private val path: String,
    @XmlAttribute(name = "sort-by")
    private val sortBy: String,
    @XmlAttribute
    private val sorted: String = "true",
    @XmlAttribute
    private val filtered: String = "false",
    items: List<SpoolerFileInfo>
) {
    @XmlElement(name = "item", namespace = "http://www.raldanor.com/2009/fm")
    private val fileManagerItems = items.map {
        // The modified value loses its last six characters, and a shorter string becomes empty.
        FileManagerItem(
            it.type.toString(),
            it.modified.toString().dropLast(6),
            it.size,
            it.name
        )
    }
    companion object {
        /**
         * This makes the factory static, so JAXB can call it.
         */
        @JvmStatic
        @Suppress("UNUSED")
        private fun createInstanceJAXB(): FileManagerItems = TODO("implement it if you need unmarshalling")
    }
}
