/**
 * JAXB types of the IaML delegate-session-list document, in the Interactive namespace (prefix "ia").
 */
@XmlSchema(namespace = "http://www.raldanor.com/2012/Interactive", xmlns = @XmlNs(prefix = "ia", namespaceURI = "http://www.raldanor.com/2012/Interactive"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
