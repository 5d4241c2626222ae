package com.ef.grid.jobcache;

import com.ef.EFError;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility methods to parse grid/queues responses
 *
 */
public class XMLParseUtils {
	

	/**
	 * Outcome of skipXmlUntilTag; the reader stays on the matched element for OK and ERROR_TAG.
	 */
	public enum ParseCondition {
		OK,
		ERROR_TAG,
		END_DOCUMENT
	}
	
	// JAXB contexts are created lazily, only when first needed
	private final static Object LOCK = new Object() ;
	/**
	 * Volatile is required by the double-checked locking below, so a thread never sees a context
	 * that is only partly built.
	 */
	private static volatile JAXBContext defaultJaxbContext;
	private static volatile JAXBContext queuesJaxbContext;
	
	
	/**
	 * The context is built once and shared across calls; marshallers and unmarshallers are still
	 * created per call.
	 */
	public static JAXBContext getJAXBContext () throws JAXBException {
		if (defaultJaxbContext == null) {
			// avoid costs of synchronization when possible
			synchronized (LOCK) {
				// Checked again under the lock so two threads that both saw null do not both build
				// a context.
				if (defaultJaxbContext == null) {
					defaultJaxbContext = 
							JAXBContext.newInstance (
								com.ef.grid.jobcache.Job.class, 
								com.ef.grid.jobcache.Job.Status.class,
								com.ef.grid.jobcache.QueueList.class,
								com.ef.grid.jobcache.Queue.class,
								com.ef.EFError.class) ;
				}
			}
		}
		return defaultJaxbContext ;
	}
	
	
	public static JAXBContext getQueuesJAXBContext () throws JAXBException {
		if (queuesJaxbContext == null) {
			// avoid costs of synchronization when possible
			synchronized (LOCK) {
				// Knows only QueueList and Queue; marshalling any other type with this context
				// fails.
				if (queuesJaxbContext == null) {
					queuesJaxbContext = 
							JAXBContext.newInstance(
								com.ef.grid.jobcache.QueueList.class,
								com.ef.grid.jobcache.Queue.class) ;
				}
			}
		}
		return queuesJaxbContext ;
	}
	
	
	public static javax.xml.stream.XMLStreamReader createXMLStreamReader(String gridml) throws javax.xml.stream.XMLStreamException {
		// create the appropriate stream reader
    	XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory() ;
    	// never resolve external entities
    	xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE) ;
    	// this is useful if we want to disambiguate between Woodstox or the Sun implementation
    	// that can be useful during debug
    	assert xmlInputFactory.getClass().getSimpleName().equals("WstxInputFactory") ;
    	return xmlInputFactory.createXMLStreamReader(new StringReader(gridml)) ;
	}
	
	/**
	 * Move into the input stream (via XMLStreamReader) until the searched tag is found or
	 * an error tag occurs, or the stream is exhausted
	 * @param xsr the xmlStream
	 * @param tagLocalName the tag to be found. This is mandatory. Pass a tagname that cannot exists if
	 *        you only want to find errors
	 * @return ERROR_TAG if an EFError tag is found, OK if the method succeeds in finding searched
	 *         tag, END_DOCUMENT if the stream wont provide any more data
	 * @throws XMLStreamException
	 */
	public static ParseCondition skipXmlUntilTag (XMLStreamReader xsr, String tagLocalName) throws XMLStreamException  {
		boolean isErrorTag = false ;
		boolean isTargetTag = false ;
		// advance until the target tag, an error tag or the end of the document
		do {
				// next() runs before the first check, so the event the reader is on at entry is
				// never tested. On a fresh reader that event is START_DOCUMENT.
				xsr.next() ;
				// An error element must have local name "error" and the RaldaNor namespace,
				// while the target is matched by local name in any namespace.
				isErrorTag = checkStartElement(xsr, "error", "http://www.raldanor.com/2000/RaldaNor") ;
				isTargetTag = (!isErrorTag && xsr.isStartElement() && tagLocalName.equals(xsr.getLocalName())) ;
		} while ((xsr.getEventType() != XMLStreamConstants.END_DOCUMENT)
					&&  (!isErrorTag) &&
				 	(!isTargetTag) ) ;
    	// When the scan stops on a start element, the reader is left on it so the caller can
    	// unmarshal from there.
    	return isTargetTag ?  ParseCondition.OK : 
    				isErrorTag ? ParseCondition.ERROR_TAG : ParseCondition.END_DOCUMENT ;
	}
	
	
	/**
	 * Extract the entire root enclosing tag.
	 * 
	 * @param gridml the gridml to be parser
	 * @param listStartIdx the start of the list
	 * @param listRoot where we write the root XML tag. This function WILL NOT work if called 
	 *                  for a place that does not hold a XML tag (indeed it will add intra tag info to
	 *                  listRoot)             
	 */
	public static void extractListRoot (String gridml, int listStartIdx, StringBuilder listRoot) {
		// Appends from listStartIdx through the first '>', e.g. index 3 in "<a><b x='1'>" appends
		// "<b x='1'>". Nothing is appended for a negative index or when no '>' follows.
		listRoot.append(extractCurrentTag(gridml, listStartIdx)) ;
	}
	
	/**
	 * Check for an EF Error response and return the parsed object if it is.
	 * @param xml the input EF response to be checked
	 * @return an EFError if the response contains one, null otherwise
	 * @throws JobcacheException if something goes wrong in parsing
	 */
	public static EFError parseEfError (String xml) throws JobcacheException {
		XMLStreamReader xsr = null ;
		try {
			xsr = createXMLStreamReader(xml) ;
			// Only an error element should stop the scan before the end; any other outcome returns
			// null.
			ParseCondition pCond = skipXmlUntilTag (xsr, "do-not-exist") ;
			// if it is an error
			 if (pCond == ParseCondition.ERROR_TAG) {
			 return (EFError) 
					 getJAXBContext().createUnmarshaller().unmarshal(xsr) ; 
			}
		} catch (Exception e) {
			throw new JobcacheException("Error parsing XML: " + e.getMessage(),e) ;
		} finally {
			if (xsr != null) {
				try { xsr.close() ; } catch (XMLStreamException e) {}
			}
		}
		return null ;
	}
	
	/* **************************************
	 * Private  GridML parsing helpers
	 * **************************************/
	
	/*
	 * Check for the currentTag and return the whole tag, that can be then passed to non JAXB XML parsing
	 * methods.
	 * 
	 * @param gridml the input xml to be scanned
	 * @param tagStartIdx the start of the tag
	 * @return  returns the extracted tag
	 */
	private static String extractCurrentTag (String gridml, int tagStartIdx) {
		String result = "" ;
		if (tagStartIdx >= 0) {
			// With no '>', indexOf returns -1 and this becomes 0, so the check below fails. For
			// example, start 5 with '>' at 9 gives end 10, a 5-character tag.
			int tagEndIdx = gridml.indexOf('>', tagStartIdx) + 1 ;
			if (tagEndIdx > tagStartIdx) {
				result = gridml.substring(tagStartIdx, tagEndIdx) ;
			}
		}
		return result ;
	}
	
	 
	/**
	 * Check that the current event is a Start Element and that matches the requested data
	 * @param xsr the stream reader
	 * @param localName the local name to check
	 * @param namespace the namespace to check
	 * @return true is the tag is a start element and it matches the requested data, false otherwise
	 */
	private static boolean checkStartElement (XMLStreamReader xsr, String localName, String namespace) {
		// getLocalName is only valid on element events, so isStartElement must be evaluated first.
		return xsr.isStartElement() && checkCurrentElement(xsr, localName, namespace) ;
	}
	
	/**
	 * Check that the current element matches the requested data
	 * @param xsr the stream reader
	 * @param localName the local name to check
	 * @param namespace the namespace to check
	 * @return true is the tag matches the requested data, false otherwise
	 */
	private static boolean checkCurrentElement (XMLStreamReader xsr, String localName, String namespace) {
		// Namespaces must match exactly; an element without a namespace never matches.
		return (localName.equals(xsr.getLocalName()) && 
				namespace.equals(xsr.getNamespaceURI())) ;
	}
}
