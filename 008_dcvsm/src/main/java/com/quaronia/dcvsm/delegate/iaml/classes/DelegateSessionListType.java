/*
 * JAXB binding of the delegate-session-list root: a type attribute followed by any number of
 * delegate-session children, marshalled in propOrder.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DelegateSessionListType", propOrder = {"delegateSession"})
public class DelegateSessionListType {

    // Stays null until getDelegateSession is first called, so a list with no sessions is written
    // without children.
    @XmlElement(name = "delegate-session")
    protected List<DelegateSessionType> delegateSession;

    /** The delegate the sessions belong to, e.g. "dcvsm". */
    @XmlAttribute(name = "type")
    protected String type;

    /** The live list: add sessions to it. */
    public List<DelegateSessionType> getDelegateSession() {
        // Created on first use, so callers add to the returned list instead of calling a setter.
        // Later calls return the same list.
        if (delegateSession == null) {
            delegateSession = new ArrayList<>();
        }
        return delegateSession;
    }

    public void setType(String value) {
        this.type = value;
    }
}
