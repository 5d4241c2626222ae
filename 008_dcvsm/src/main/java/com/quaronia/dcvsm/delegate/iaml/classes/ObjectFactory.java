package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registers the delegate-session-list root element with JAXB, so a DelegateSessionListType can be
 * marshalled as a whole document by wrapping it through createDelegateSessionList.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must name the same namespace and local name as the XmlElementDecl below. The annotation
     * declares the element, and this constant names it at runtime.
     */
    private static final QName DELEGATE_SESSION_LIST = new QName("http://www.raldanor.com/2012/Interactive", "delegate-session-list");

    /** The root element: &lt;ia:delegate-session-list type="..."&gt; holding ia:delegate-session elements. */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2012/Interactive", name = "delegate-session-list")
    public JAXBElement<DelegateSessionListType> createDelegateSessionList(DelegateSessionListType value) {
        // JAXBElement treats a null scope as the global scope, which matches a top-level element
        // declaration.
        return new JAXBElement<>(DELEGATE_SESSION_LIST, DelegateSessionListType.class, null, value);
    }
}
