package com.quaronia.dcvsm.delegate.iaml;

import com.ef.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.w3c.dom.Document;

/**
 * Utility to serialize JAXB elements to XML.
 */
public final class IaMLMarshaller {
	
	private static final String IAML_JAXB_PACKAGE = "com.quaronia.dcvsm.delegate.iaml.classes";

	private IaMLMarshaller() {
	}
 
	/**
	 * Marshal a JAXB wrapped JAXB object to a XML string. 
	 *
	 * @param element JAXB object to convert to XML.
	 * @return Pretty XML representation of the element.
	 */
	public static String jaxbElementToString(final JAXBElement<?> element) throws JAXBException {
		final Marshaller marshaller = createMarshaller();
		// Fragment mode omits the XML declaration, so the string can be embedded in a larger
		// document.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		marshaller.marshal(element, ostream);
		return ostream.toString(StandardCharsets.UTF_8);
	}
	
	
	/**
	 * Marshal a JAXB wrapped JAXB object to a XML document. 
	 *
	 * @param element JAXB object to convert to XML wrapped in a JAXBElement.
	 * @return Document representation of the element.
	 */
	public static Document jaxbElementToDocument(final JAXBElement<?> element) throws JAXBException {
		// The marshalled element becomes the root of this new empty document.
		Document doc = XMLUtils.emptyDocument();
		Marshaller marshaller = createMarshaller();
		marshaller.marshal(element, doc);
		return doc;
	}
	
	/**
	 * Get a marshaller on a constant parameter for the IaML xml classes.
	 * 
	 * @return marshaller
	 * @throws JAXBException
	 */
	private static Marshaller createMarshaller() throws JAXBException {
		// The context is built from the package name, so the generated classes there must include
		// an ObjectFactory or jaxb.index. A new context is created on every call.
		final JAXBContext jaxbContext = JAXBContext.newInstance(IAML_JAXB_PACKAGE);
		final Marshaller marshaller = jaxbContext.createMarshaller();
		return marshaller;
	}

}
