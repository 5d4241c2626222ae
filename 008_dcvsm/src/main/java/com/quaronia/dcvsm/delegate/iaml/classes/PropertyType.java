/*
 * JAXB binding of a property element: an id attribute naming it and the element text as its value.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named value of a session: &lt;ia:property id="creation-time"&gt;value&lt;/ia:property&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType")
public class PropertyType {

    /**
     * XmlValue maps this field to the element text. JAXB therefore allows this class only
     * attributes besides it, not child elements.
     */
    @XmlValue
    protected String value;

    @XmlAttribute(name = "id", required = true)
    protected String id;

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String value) {
        this.id = value;
    }
}
