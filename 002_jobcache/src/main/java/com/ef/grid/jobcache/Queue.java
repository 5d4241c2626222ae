package com.ef.grid.jobcache;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * The queue entity contains all the information about a specific job manager queue.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "queue", namespace = "http://www.raldanor.com/2000/GRID")
public class Queue {

  /**
   * With field access, JAXB reads and writes the fields directly, final ones included, and
   * bypasses the setters. The name and type are XML attributes; the other fields are namespaced
   * child elements.
   */
  @XmlAttribute(name = "name")
  private final String name;

  @XmlAttribute(name = "type")
  private final String jobManager;

  @XmlElement(name = "priority", namespace = "http://www.raldanor.com/2000/GRID")
  private String priority;

  @XmlElement(name = "status", namespace = "http://www.raldanor.com/2000/GRID")
  private String status;

  /**
   * The counts default to 0 when their element is absent. Nothing ties jobsTotal to the sum of the
   * pending, running and suspended counts.
   */
  @XmlElement(name = "jobs", namespace = "http://www.raldanor.com/2000/GRID")
  private int jobsTotal;

  @XmlElement(name = "job-pending", namespace = "http://www.raldanor.com/2000/GRID")
  private int jobsPending;

  @XmlElement(name = "job-running", namespace = "http://www.raldanor.com/2000/GRID")
  private int jobsRunning;

  @XmlElement(name = "job-suspended", namespace = "http://www.raldanor.com/2000/GRID")
  private int jobsSuspended;

  /**
   * Dummy constructor for JAXB only.
   */
  @SuppressWarnings("unused")
  private Queue() {
    // These placeholder values are non-blank only so the constructor check passes. Unmarshalling
    // then overwrites them from the XML attributes; if an attribute is missing, its placeholder
    // stays.
    this("name", "jobManager");
  }

  /**
   * Creates a new queue with the given {@code name} and {@code jobManager}.
   *
   * @param name       The name of the queue
   * @param jobManager The name of the job manager the queue belongs to
   */
  public Queue(String name, String jobManager) {
    // isBlank also rejects whitespace-only values, so "  " is refused along with null and "". Only
    // the name and the job manager are fixed; every other field stays mutable.
    if (StringUtils.isBlank(name) || StringUtils.isBlank(jobManager)) {
      throw new IllegalArgumentException("(name) and (jobManager) parameters cannot be null or "
          + "empty");
    }
    this.name = name;
    this.jobManager = jobManager;
  }

  /**
   * Returns the name of this queue.
   *
   * @return The name of this queue
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the name of the job manager associated to this queue.
   *
   * @return The name of the job manager associated to this queue
   */
  public String getJobManager() {
    return jobManager;
  }

  /**
   * Returns the priority of this queue.
   *
   * @return The priority of this queue
   */
  public String getPriority() {
    return priority;
  }

  /**
   * Sets the priority of this queue.
   *
   * @param priority The priority of this queue
   */
  public void setPriority(String priority) {
    this.priority = priority;
  }

  /**
   * Returns the status of this queue.
   *
   * @return The status of this queue
   */
  public String getStatus() {
    return status;
  }

  /**
   * Sets the status of this queue.
   *
   * @param status The status of this queue
   */
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Returns the total number of jobs in this queue.
   *
   * @return The total number of jobs in this queue
   */
  public int getJobsTotal() {
    return jobsTotal;
  }

  /**
   * Sets the total number of jobs in this queue.
   *
   * @param jobsTotal The total number of jobs in this queue
   */
  public void setJobsTotal(int jobsTotal) {
    this.jobsTotal = jobsTotal;
  }

  /**
   * Returns the number of pending jobs in this queue.
   *
   * @return The number of pending jobs in this queue
   */
  public int getJobsPending() {
    return jobsPending;
  }

  /**
   * Sets the number of pending jobs in this queue.
   *
   * @param jobsPending The number of pending jobs in this queue
   */
  public void setJobsPending(int jobsPending) {
    this.jobsPending = jobsPending;
  }

  /**
   * Returns the number of running jobs in this queue.
   *
   * @return The number of running jobs in this queue
   */
  public int getJobsRunning() {
    return jobsRunning;
  }

  /**
   * Sets the number of running jobs in this queue.
   *
   * @param jobsRunning The number of running jobs in this queue
   */
  public void setJobsRunning(int jobsRunning) {
    this.jobsRunning = jobsRunning;
  }

  /**
   * Returns the number of suspended jobs in this queue.
   *
   * @return The number of suspended jobs in this queue
   */
  public int getJobsSuspended() {
    return jobsSuspended;
  }

  /**
   * Sets the number of suspended jobs in this queue.
   *
   * @param jobsSuspended The number of suspended jobs in this queue
   */
  public void setJobsSuspended(int jobsSuspended) {
    this.jobsSuspended = jobsSuspended;
  }

}
