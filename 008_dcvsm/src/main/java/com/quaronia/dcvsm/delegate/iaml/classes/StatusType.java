/*
 * JAXB binding of a status element: text content plus delegate and ef attributes. Of the three,
 * only ef has a getter.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A session's status: the portal's (ef) and the delegate's own, e.g.
 * &lt;ia:status delegate="READY" ef="Running"&gt;Running&lt;/ia:status&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusType")
public class StatusType {

    /**
     * Element text, set independently of the two attributes. Because XmlValue is present, this
     * type cannot declare child elements.
     */
    @XmlValue
    protected String value;

    @XmlAttribute(name = "delegate")
    protected String delegate;

    @XmlAttribute(name = "ef")
    protected String ef;

    public void setValue(String value) {
        this.value = value;
    }

    public void setDelegate(String value) {
        this.delegate = value;
    }

    public String getEf() {
        return ef;
    }

    public void setEf(String value) {
        this.ef = value;
    }
}
