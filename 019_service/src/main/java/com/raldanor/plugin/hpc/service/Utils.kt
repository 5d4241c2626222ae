/*
 * Turns any JAXB-bindable object into indented XML text.
 */
package com.raldanor.plugin.hpc.service

import java.io.StringWriter
import javax.xml.bind.JAXBContext
import javax.xml.bind.Marshaller

object Utils {

    fun marshalToXml(value: Any): String {
        // A new JAXB context is built on every call from the value's runtime class.
        val context = JAXBContext.newInstance(value::class.java)
        StringWriter().apply {
            context.createMarshaller().also {
                // Fragment mode leaves out the XML declaration header.
                it.setProperty(Marshaller.JAXB_FRAGMENT, true)
                it.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true)
            }.marshal(value, this)
            return toString()
        }
    }

}
