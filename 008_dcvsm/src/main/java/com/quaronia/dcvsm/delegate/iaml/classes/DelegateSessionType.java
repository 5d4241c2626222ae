/*
 * JAXB binding of one delegate-session element: id and type attributes, then name, owner, status
 * and property children in the order propOrder fixes. Instances are added to
 * DelegateSessionListType's live list, and each carries its own lazily created list of
 * PropertyType entries and a StatusType holding its states. Only id and status are marked
 * required.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One remote session: &lt;ia:delegate-session id type&gt; with ia:name, ia:owner, ia:status and ia:property elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DelegateSessionType", propOrder = {"name", "owner", "status", "property"})
public class DelegateSessionType {

    protected String name;

    protected String owner;

    // The one child element marked required. It is written after name and owner, as propOrder
    // dictates.
    @XmlElement(required = true)
    protected StatusType status;

    protected List<PropertyType> property;

    // Required attribute; it is also the one value besides status that this class lets callers
    // read back.
    @XmlAttribute(name = "id", required = true)
    protected String id;

    @XmlAttribute(name = "type")
    protected String type;

    public void setName(String value) {
        this.name = value;
    }

    public void setOwner(String value) {
        this.owner = value;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType value) {
        this.status = value;
    }

    /** The live list: add properties to it. */
    public List<PropertyType> getProperty() {
        // Created lazily like the session list, so no property elements are written until one is
        // added.
        if (property == null) {
            property = new ArrayList<>();
        }
        return property;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
