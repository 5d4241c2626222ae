/*
 * Turns job-list XML into Job objects in one of two ways: by streaming, where each job's XML is
 * cut from the original string by reader offsets, or by walking a DOM tree, where each job node is
 * serialised again. Both ways drop entries with a blank id. They give every kept job the list's
 * cluster attribute and one timestamp shared by the whole call, and pass the list's opening tag
 * back through the StringBuilder. An error element found where the list should be raises
 * GridParseErrorException, and any other failure is wrapped in JobcacheException. setStatus then
 * edits a job's stored XML as text, so the cached copy shows the new status.
 */
package com.ef.grid.jobcache;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class JobParser 
{
	/**
	 * The literal markup strings below are matched as exact text in the stored XML, so other
	 * spacing, quoting or prefixes will not be found.
	 */
	private static final String JOB_LIST_TAG               = "job-list";

	private static final String GRID_STATUS_BEGIN          = "<grid:status";
	private static final String GRID_STATUS_EF_ATTRIBUTE   = "ef=\"";
	private static final String GRID_STATUS_GRID_ATTRIBUTE = "grid=\"";
	private static final String GRID_STATUS_FORCED_ATTRIBUTE = "forced=\"true\"";
	private static final String GRID_STATUS_END_TAG        = "</grid:status>";

	private static final String GRIDML_JOBLIST_START = "<grid:job-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\"";

	public static List<Job> parse(String gridml) throws JobcacheException, GridParseErrorException
	{
		return parse(gridml, new StringBuilder());
	}
	
	public static List<Job> parse(Node result) throws JobcacheException, GridParseErrorException
	{
		return parse(result, new StringBuilder());
	}

	/**
	 * Serialises the node to text and runs the streaming parse, so the job XML stored here is cut
	 * from that serialised string.
	 */
	public static List<Job> parse(Node result, StringBuilder joblistRoot) throws JobcacheException, GridParseErrorException
	{
		try
		{
			return parse(XMLUtils.nodeToString(result), joblistRoot);
		}
		catch(GridParseErrorException gee)
		{
			throw gee;
		}
		catch(Exception e)
		{
			throw new JobcacheException("Error parsing job list GridML: "+e.getMessage(), e);
		}
	}

	public static List<Job> parse(String gridml, StringBuilder joblistRoot) throws JobcacheException, GridParseErrorException
	{
		XMLStreamReader xsr = null;
		try
		{
			JAXBContext jaxbContext = XMLParseUtils.getJAXBContext();
			List<Job> jobs = new ArrayList<>(); 

			xsr = XMLParseUtils.createXMLStreamReader(gridml);
			// Advances the reader to the job-list element; when an error element comes first
			// instead, the condition reports it and that element is unmarshalled and thrown as
			// GridParseErrorException.
			XMLParseUtils.ParseCondition pCond = XMLParseUtils.skipXmlUntilTag(xsr, JOB_LIST_TAG);
			if ( pCond == XMLParseUtils.ParseCondition.ERROR_TAG )
			{
				throw new GridParseErrorException((EFError)jaxbContext.createUnmarshaller().unmarshal(xsr));
			}
			// Receives the offset where the reader stopped so the list's opening tag can be copied
			// into joblistRoot.
			XMLParseUtils.extractListRoot(gridml, xsr.getLocation().getCharacterOffset(), joblistRoot);
			
			if ( xsr.getEventType() != XMLStreamConstants.END_DOCUMENT )  // Nothing to read when the document is already over
			{
				xsr.require(XMLStreamConstants.START_ELEMENT, "http://www.raldanor.com/2000/GRID", JOB_LIST_TAG);
				String clusterId = xsr.getAttributeValue(null, "cluster");
				long timestamp = System.currentTimeMillis();
				
				// Create an Unmarshaller
				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
	
				int startIdx = 0;
				int endIdx = 0;
				
				// nextTag steps into the first child; the loop ends when the reader stands on the
				// job-list end tag.
				for (xsr.nextTag(); !xsr.isEndElement(); )
				{
    				// After an unmarshal the reader sits just past the job's end; when that is
    				// whitespace, nextTag skips it to the next start tag or to the list's end tag.
    				if ( xsr.isStartElement() || xsr.nextTag() == XMLStreamConstants.START_ELEMENT )
    				{
    					// Taken before unmarshalling consumes the element, so this offset and the
    					// one read afterwards bound this job's text in the gridml string.
    					startIdx = xsr.getLocation().getCharacterOffset();
    					Job job = (Job) unmarshaller.unmarshal(xsr);
    					if ( isValid(job) )
    					{
    						job.setClusterId(clusterId);
    						job.setTimestamp(timestamp);
							endIdx = xsr.getLocation().getCharacterOffset();
    						job.setGridML(gridml.substring(startIdx, endIdx));
    						startIdx = endIdx;
    						jobs.add(job);
    					}
    				}
				}
			}

			return jobs;
		}
		catch(GridParseErrorException gee)
		{
			throw gee;
		}
		catch(Exception e)
		{
			throw new JobcacheException("Error parsing job list GridML: "+e.getMessage(), e);
		}
		finally
		{
			// A close failure is ignored so it cannot hide the returned list or an exception
			// already thrown.
			if ( xsr != null ) try { xsr.close(); } catch(XMLStreamException e) {}
		}
	}

	/**
	 * Example: a stored fragment with <grid:status ef="Pending" grid="PEND">PEND</grid:status> and
	 * newEfStatus "Suspended" becomes <grid:status ef="Suspended" grid="PSUSP"
	 * forced="true">PSUSP</grid:status>. When the fragment has no status element, only the Job's
	 * status field changes.
	 */
	public static void setStatus(Job job, String newEfStatus)
	{
		job.setStatus(newEfStatus);
		
		StringBuilder newGridml = new StringBuilder(job.getGridML());
		
		int gridStatusIdx = newGridml.indexOf(GRID_STATUS_BEGIN);
		int endGridStatus = newGridml.indexOf(GRID_STATUS_END_TAG, gridStatusIdx);
		int endGridStatusSelf = newGridml.indexOf("/>", gridStatusIdx);
		if ( gridStatusIdx < 0 )
			return;
		
		String prevEfStatus;
		
		// A missing attribute leaves the index below the attribute length (indexOf gave -1)
		int efAttrIdx = newGridml.indexOf(GRID_STATUS_EF_ATTRIBUTE, gridStatusIdx) + GRID_STATUS_EF_ATTRIBUTE.length();
		// The attribute counts only if it falls before the end of the status element, in either
		// its end-tag or its self-closing form.
		if ( efAttrIdx >= GRID_STATUS_EF_ATTRIBUTE.length() && ( efAttrIdx < endGridStatus || efAttrIdx < endGridStatusSelf ) )
		{
			int endEfAttrIdx = newGridml.indexOf("\"", efAttrIdx);
			prevEfStatus = newGridml.substring(efAttrIdx, endEfAttrIdx);
			newGridml.replace(efAttrIdx, endEfAttrIdx, newEfStatus);
			// The replacement can change the length, so both end positions are found again before
			// the next edits use them.
			endGridStatus = newGridml.indexOf(GRID_STATUS_END_TAG, gridStatusIdx);
			endGridStatusSelf = newGridml.indexOf("/>", gridStatusIdx);
		}
		else
		{
			// With no ef attribute the previous status counts as Unknown, so a move to Suspended
			// maps to USUSP.
			prevEfStatus = EfUtils.JobStatus.Unknown.name();
		}
		
		String newGridStatus = ef2GridStatus(EfUtils.JobStatus.forName(prevEfStatus), newEfStatus);
		
		int gridAttrIdx = newGridml.indexOf(GRID_STATUS_GRID_ATTRIBUTE, gridStatusIdx) + GRID_STATUS_GRID_ATTRIBUTE.length();
		if ( gridAttrIdx >= GRID_STATUS_GRID_ATTRIBUTE.length() && ( gridAttrIdx < endGridStatus || gridAttrIdx < endGridStatusSelf ) )
		{
			int endGridAttrIdx = newGridml.indexOf("\"", gridAttrIdx);
			newGridml.replace(gridAttrIdx, endGridAttrIdx, newGridStatus);
			endGridStatus = newGridml.indexOf(GRID_STATUS_END_TAG, gridStatusIdx);
			endGridStatusSelf = newGridml.indexOf("/>", gridStatusIdx);
		}
		
		// The element's text lies between the start tag's '>' and the next '<'; it is replaced
		// only when a separate end tag follows, not for a self-closing element.
		int gridTextIdx = newGridml.indexOf(">", gridStatusIdx);
		if ( gridTextIdx > 0 && gridTextIdx < endGridStatus )
		{
			int endGridTextIdx = newGridml.indexOf("<", gridTextIdx+1);
			newGridml.replace(gridTextIdx+1, endGridTextIdx, newGridStatus);
			endGridStatus = newGridml.indexOf(GRID_STATUS_END_TAG, gridStatusIdx);
		}
		
		// A forced attribute found after the end of this status element belongs to other markup,
		// so one is still added.
		int forcedAttrIdx = newGridml.indexOf(GRID_STATUS_FORCED_ATTRIBUTE, gridStatusIdx);
		if ( forcedAttrIdx < 0 || 
			 (endGridStatus >= 0 && forcedAttrIdx > endGridStatus) ||
			 (endGridStatus < 0 && forcedAttrIdx > endGridStatusSelf) )
		{
			int newForcedAttrIdx;
			// The attribute goes just before the start tag's '>', or before "/>" when the element
			// closes itself.
			if ( gridTextIdx > 0 && gridTextIdx < endGridStatus )     newForcedAttrIdx = gridTextIdx;
			else { assert(endGridStatusSelf > 0); newForcedAttrIdx = endGridStatusSelf; }
			newGridml.insert(newForcedAttrIdx, " "+GRID_STATUS_FORCED_ATTRIBUTE);
		}

		job.setGridML(newGridml.toString());
	}

	/**
	 * Maps a status name to its grid code, for example Running to RUN and Done to DONE; Suspended
	 * gives PSUSP after Pending and USUSP otherwise. A name that is no JobStatus constant makes
	 * valueOf throw, and the name is then returned unchanged.
	 */
	private static String ef2GridStatus(EfUtils.JobStatus previousEfStatus, String newStatus)
	{
		String gridStatus;
		try
		{
			EfUtils.JobStatus efStatus = EfUtils.JobStatus.valueOf(newStatus);
			switch( efStatus )
			{
				case Done:
				case Exit:         gridStatus = efStatus.name().toUpperCase(); break;
				case Interrupted:  gridStatus = "SSUSP"; break;
				case Pending:      gridStatus = "PEND"; break;
				case Running:      gridStatus = "RUN";  break;
				case Suspended:    gridStatus = previousEfStatus == EfUtils.JobStatus.Pending ? "PSUSP" : "USUSP"; break;
				case Expired:
				case Unknown:      gridStatus = "UNKWN"; break;
				case Zombie:       gridStatus = "ZOMBI"; break;
				default:      gridStatus = newStatus; break;
			}
		}
		catch(IllegalArgumentException iae)
		{
			gridStatus = newStatus;
		}

		return gridStatus;
	}
	
	/**
	 * Walks a DOM tree instead of streaming; joblistRoot is filled only when a job-list element is
	 * found, and an empty list comes back otherwise.
	 */
	public static List<Job> parseAsDOM(Node result, StringBuilder joblistRoot) throws JobcacheException, GridParseErrorException
	{
		List<Job> jobs = new ArrayList<Job>();
		
		try
		{
			Element jobList = getJobListElement(result);
			if ( jobList != null )
			{
				dumpJobList(jobList, joblistRoot);
				String clusterId = jobList.getAttribute("cluster");
				long timestamp = System.currentTimeMillis();
	
				JAXBContext jaxbContext = XMLParseUtils.getJAXBContext();
				// Create an Unmarshaller
				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

				// Enumerate the <job> elements and create Job objects
				for (Node child=jobList.getFirstChild(); child!=null; child=child.getNextSibling())
				{
					// Only element children are unmarshalled, so whitespace and comment nodes
					// between jobs are skipped.
					if ( child.getNodeType() == Node.ELEMENT_NODE )
					{
						Job job = (Job) unmarshaller.unmarshal(child);
						if ( isValid(job) )
						{
							job.setClusterId(clusterId);
							job.setTimestamp(timestamp);
							job.setGridML(XMLUtils.nodeToString(child));
							jobs.add(job);
						}
					}
				}
			}
		}
		catch(GridParseErrorException gee)
		{
			throw gee;
		}
		catch(Exception e)
		{
			throw new JobcacheException("Error parsing job list GridML: "+e.getMessage(), e);
		}

		return jobs;
	}

	/**
	 * Entries with a blank id are dropped silently instead of failing the whole list.
	 */
	private static boolean isValid(Job job)
	{
		return !StringUtils.isBlank(job.getId());
	}
	
	/**
	 * Builds the list's opening tag from a fixed prefix that already declares the grid prefix,
	 * then copies the other attributes escaped for an attribute value. For example, cluster="c1"
	 * adds cluster="c1" and then the closing '>'.
	 */
	private static void dumpJobList(Element jobList, StringBuilder joblistRoot)
	{
		joblistRoot.append(GRIDML_JOBLIST_START);
		NamedNodeMap attributes = jobList.getAttributes();
		for (int i=0; i<attributes.getLength(); i++)
		{
			Node attr = attributes.item(i);
			// Skipped because the prefix already declares it, and a second copy would make the tag
			// invalid.
			if ( "xmlns:grid".equals(attr.getNodeName()) )
				continue;
			joblistRoot.append(" ").append(attr.getNodeName()).append("=\""+Encode.forXmlAttribute(attr.getNodeValue())+"\"");
		}
		joblistRoot.append('>');
	}
	
	private static boolean isElement(Node node, String namespaceUri, String tagName)
	{
		return (node.getNodeType() == Node.ELEMENT_NODE && namespaceUri.equals(node.getNamespaceURI()) && tagName.equals(node.getLocalName()));
	}

	/**
	 * Returns false when no tag names are given.
	 */
	private static boolean isOneOfTheElements(Node node, String namespaceUri, String ... tagNames)
	{
		if ( node.getNodeType() == Node.ELEMENT_NODE && namespaceUri.equals(node.getNamespaceURI()) )
		{
			for (String tagName : tagNames)
			{
				if ( tagName.equals(node.getLocalName()) )
					return true;
			}
		}
	
		return false;
	}
	
	private static boolean isJoblist(Node node)
	{
		return isElement(node, "http://www.raldanor.com/2000/GRID", JOB_LIST_TAG);
	}
	
	/**
	 * Checks the node itself, then its children, descending into RaldaNor output or result
	 * elements. An RaldaNor error seen before any job-list throws. The first job-list found
	 * wins, and null means none.
	 */
	private static Element getJobListElement(Node result) throws GridParseErrorException, JAXBException
	{
		Element jobList = null;
		if ( isJoblist(result) )
		{
			jobList = (Element)result;
		}
		
		for (Node child=result.getFirstChild(); child!= null && jobList == null; child=child.getNextSibling())
		{
			if ( isJoblist(child) )
			{
				jobList = (Element) child;
			}
			else if ( isOneOfTheElements(child, "http://www.raldanor.com/2000/RaldaNor", "output", "result") )
			{
				jobList = getJobListElement(child);
			}
			else if (isElement(child, "http://www.raldanor.com/2000/RaldaNor", "error"))
			{
				throw new GridParseErrorException((EFError)XMLParseUtils.getJAXBContext().createUnmarshaller().unmarshal(child));
			}
		}

		return jobList;
	}
}
