/*
 * Holds one job record that JAXB maps to and from a job XML element: id, type, array id and index
 * are attributes, the status sits in a nested element, and host, owner, queue and spooler URI are
 * child elements. The cluster id, the job's own XML text and a timestamp are kept out of the XML;
 * JobParser fills them after unmarshalling. The constructor and every string setter turn blank
 * input into "", so code reading these fields sees "" rather than null. Equality and hashing
 * depend only on id, cluster id and type.
 */
package com.ef.grid.jobcache;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

/**
 * With FIELD access JAXB reads and writes the fields directly, so the blank-to-"" normalisation in
 * the setters is not applied to values that come from XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="job", namespace="http://www.raldanor.com/2000/GRID")
public class Job implements Serializable
{
	private static final long serialVersionUID = -7973118323379182826L;
	
	@XmlAttribute(name="id")
	private final String id;

	@XmlAttribute(name="type")
	private final String jobManager;

	@XmlAttribute(name="array-id")
	private String arrayId;

	@XmlAttribute(name="index")
	private int index;
	
	/**
	 * Wrapped in its own object so the status element can carry the value as its "ef" attribute;
	 * the reference is final and only the value inside changes.
	 */
	@XmlElement(type=Status.class, namespace="http://www.raldanor.com/2000/GRID")
	private final Status status = new Status();
	
	@XmlElement(name="execution-host", namespace="http://www.raldanor.com/2000/GRID")
	private String host;

	@XmlElement(name="owner", namespace="http://www.raldanor.com/2000/GRID")
	private String owner;
	
	@XmlElement(name="queue", namespace="http://www.raldanor.com/2000/GRID")
	private String queue;
	
	@XmlElement(name="spooler-uri", namespace="http://www.raldanor.com/2000/GRID")
	private String spoolerUri;
	
	/**
	 * The transient fields are neither written to nor read from XML; JobParser sets them on each
	 * job it keeps.
	 */
	@XmlTransient
	private String clusterId;

	@XmlTransient
	private String gridML;

	@XmlTransient
	private long timestamp;
	
	/**
	 * JAXB needs a no-argument constructor; placeholder id and type are passed so the checks in
	 * the main constructor do not throw.
	 */
	@SuppressWarnings("unused")
	private Job()
	{
		this("id", null, "jobManager");
	}
	
	/**
	 * Rejects a blank id or type with IllegalArgumentException, because equals and hashCode call
	 * methods on both.
	 */
	public Job(String id, String clusterId, String jobManager)
	{
		if ( StringUtils.isBlank(id) || StringUtils.isBlank(jobManager) )
		{
			throw new IllegalArgumentException("(id) and (jobManager) parameters cannot be null or empty");
		}
		
		this.id = id;
		this.jobManager = jobManager;
		// A blank cluster id becomes "" so equals and hashCode never meet a null here.
		this.clusterId = StringUtils.isBlank(clusterId) ? "" : clusterId;
		this.arrayId  = "";
		this.status.value = "";
		this.host = "";
		this.owner = "";
		this.queue = "";
		this.spoolerUri = "";
		this.gridML = "";
	}

	public String getId()          { return id;   }
	public String getJobManager()  { return jobManager;   }
	public String getClusterId()   { return clusterId; }
	/**
	 * Changing the cluster id of a job already held in a hash set or used as a map key changes its
	 * hash and leaves it in the wrong bucket.
	 */
	public void   setClusterId(String clusterId) { this.clusterId = StringUtils.isBlank(clusterId) ? "" : clusterId; }

	public String getArrayId() { return arrayId; }
	public void   setArrayId(String arrayId) { this.arrayId = StringUtils.isBlank(arrayId) ? "" : arrayId; }

	public int getIndex()  { return index; }
	public void   setIndex(int index) { this.index = index; }

	public String getHost()   { return host;      }
	public void   setHost(String host) { this.host = StringUtils.isBlank(host) ? "" : host; }
	
	public String getStatus() { return status.value; }
	public void   setStatus(String status) { this.status.value = StringUtils.isBlank(status) ? "" : status; }
	
	public String getOwner() { return owner; }
	public void   setOwner(String owner) { this.owner = StringUtils.isBlank(owner) ? "" : owner; }
	
	public String getQueue() { return queue; }
	public void   setQueue(String queue) { this.queue = StringUtils.isBlank(queue) ? "" : queue; }
	
	public String getSpoolerUri() { return spoolerUri; }
	public void   setSpoolerUri(String spoolerUri) { this.spoolerUri = StringUtils.isBlank(spoolerUri) ? "" : spoolerUri; }

	public String getGridML() { return gridML; }
	public void   setGridML(String gridML) { this.gridML = StringUtils.isBlank(gridML) ? "" : gridML; }
	
	public long   getTimestamp() { return timestamp; }
	public void   setTimestamp(long timestamp) { this.timestamp = timestamp; }

	/**
	 * Status prints through its toString, so the plain status value appears here.
	 */
	@Override
	public String toString()
	{
		return String.format("job ( id(%s), cluster(%s), jobManager(%s), arrayId(%s), index(%d), host(%s), spoolerUri(%s), status(%s), owner(%s), queue(%s), timestamp(%d) )",
							 id, clusterId, jobManager, arrayId, index, host, spoolerUri, status, owner, queue, timestamp);
	}

	/**
	 * Two jobs are equal when id, cluster id and type all match; status, host and the other fields
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if ( obj == null || !(obj instanceof Job) )
			return false;
		
		Job other = (Job)obj;
		return ( id.equals(other.id) && clusterId.equals(other.clusterId) && jobManager.equals(other.jobManager) );
	}

	/**
	 * Combines the same three fields as equals, in the usual 31-based way, so equal jobs hash
	 * alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + id.hashCode();
		result = prime * result + clusterId.hashCode();
		result = prime * result + jobManager.hashCode();
		return result;
	}

	/**
	 * Nested status holder; its toString returns the raw value, which may be "".
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name="status", namespace="http://www.raldanor.com/2000/GRID")
	static class Status implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@XmlAttribute(name="ef")
		private String value;
		
		@Override
		public String toString() { return value; }
	}
}
