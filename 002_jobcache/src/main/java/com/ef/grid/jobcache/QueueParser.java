package com.ef.grid.jobcache;

import com.ef.EFError;
import com.ef.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Node;

/**
 * Parse a QueueList GridML object, it provides also utility methods for automatic parsing of XML nodes.
 */
public class QueueParser {
	// the tag we are looking for
	private static final String QUEUE_LIST_TAG = "queue-list";
	
	
	private QueueParser () {
		throw new IllegalStateException("This utility class is not meant to be instantiated") ;
	}
	
	/**
	 * Read the input Node
	 * @param result input node
	 * @return results as a QueueList object
	 * @throws JobcacheException if something goes wrong in parsing
	 * @see parse(String gridml)
	 */
	public static QueueList parse (Node result) throws JobcacheException, GridParseErrorException {
		try { 
			// Serialises the node and delegates to the string parser, so both entry points report
			// failures the same way: a GridParseErrorException passes through unchanged, and
			// anything else is wrapped in a JobcacheException.
			return parse (XMLUtils.nodeToString(result)) ;
		} catch (GridParseErrorException gee) {
			// let pass
			throw gee ;
		} catch (Exception e) {
			throw new JobcacheException("Error parsing queue list GridML: " + e.getMessage(),e) ;
		}
	}
	
	
	/**
	 * Parses a GridML queue list response and extracts the list of queues.
	 * 
	 * @param gridml the GridML input string
	 * @return the parsed queue data as a QueueList object, null if no queue list is found
	 * @throws JobcacheException
	 */
	public static QueueList parse (String gridml) throws JobcacheException, GridParseErrorException {
		XMLStreamReader xsr = null;
		try {
			JAXBContext jaxbContext = XMLParseUtils.getJAXBContext() ;
			QueueList queuelist = null;
			// create the appropriate stream reader
			xsr = XMLParseUtils.createXMLStreamReader(gridml) ;
			// Stops on the first element whose local name is queue-list, on an RaldaNor error
			// element, or at the end of the document.
			XMLParseUtils.ParseCondition pCond = XMLParseUtils.skipXmlUntilTag(xsr, QUEUE_LIST_TAG) ;
			
			// The reader is positioned on the error element, so the unmarshaller reads just that
			// element and it is reported as a GridParseErrorException.
			if (pCond == XMLParseUtils.ParseCondition.ERROR_TAG) {
				// report the error object
				throw new GridParseErrorException ((EFError)jaxbContext.createUnmarshaller().unmarshal(xsr)) ;
			}
			// proceed only if the document is not exhausted
			if (xsr.getEventType() != XMLStreamConstants.END_DOCUMENT) {
				// now lets check the current element and unmarshal the list of queues
				xsr.require(XMLStreamConstants.START_ELEMENT, "http://www.raldanor.com/2000/GRID",QUEUE_LIST_TAG) ;
				
				// The require call above also checks the GRID namespace, while the skip matched
				// the local name only. A queue-list element in another namespace fails there and
				// ends up wrapped in a JobcacheException.
				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				queuelist = (QueueList) unmarshaller.unmarshal(xsr);
				
			} 
			// Null when the document ends without any queue-list element.
			return queuelist ;
		} catch (GridParseErrorException gee) {
			// let pass
			throw gee ;
		} catch (Exception e) {
			throw new JobcacheException("Error parsing queue list GridML: " + e.getMessage(),e) ;
		} finally {
			if (xsr != null) {
				// Close failures are ignored so they cannot replace the result or the exception
				// already being thrown.
				try { xsr.close() ; } catch (XMLStreamException e) {}
			}
		}
		
	}
	
	/**
	 * Returns a GridML representation of the Queue List parsed
	 * @param queuelist is the QueueList object
	 *         
	 * @return the queue list as a GridML
	 * @throws JobcacheException
	 */
	public static String marshal (QueueList queuelist) throws JobcacheException {
		OutputStream os = new ByteArrayOutputStream() ;
		
		try {
			Marshaller marshaller = XMLParseUtils.getQueuesJAXBContext().createMarshaller();
			// A fragment omits the XML declaration, so the output can be embedded in a larger
			// GridML document.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true) ;
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
          	marshaller.marshal(queuelist,os);
          	// Converts the bytes with the platform default charset.
          	return os.toString() ;
		} catch (Exception e) {
			throw new JobcacheException ("Error marshalling QueueList object to GridML: " + e.getMessage(),e) ;
		}
		
	}

}
