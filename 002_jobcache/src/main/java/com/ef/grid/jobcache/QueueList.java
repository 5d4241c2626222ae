package com.ef.grid.jobcache;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * The queue list entity contains all the information about a specific job manager queues.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "queue-list", namespace = "http://www.raldanor.com/2000/GRID")
public class QueueList {
  /**
   * The type attribute holds the job manager; during unmarshalling JAXB sets this final field
   * directly.
   */
  @XmlAttribute(name = "type")
  private final String jobManager;

  @XmlElement(name = "queue", namespace = "http://www.raldanor.com/2000/GRID")
  private List<Queue> queues;

  /**
   * Dummy constructor for JAXB only.
   */
  @SuppressWarnings("unused")
  private QueueList() {
    // A non-blank placeholder passes the constructor check and is then replaced by the XML
    // attribute.
    this("jobManager");
  }

  /**
   * Creates a new queue list with the given {@code jobManager}.
   *
   * @param jobManager The name of the job manager the queue list belongs to
   */
  public QueueList(String jobManager) {
    if (StringUtils.isBlank(jobManager)) {
      throw new IllegalArgumentException("(jobManager) parameter cannot be null or "
          + "empty");
    }
    this.jobManager = jobManager;
  }

  /**
   * Returns the name of the job manager associated to this queue list.
   *
   * @return The name of the job manager associated to this queue list
   */
  public String getJobManager() {
    return jobManager;
  }

  /**
   * Returns a list containing all the queues.
   *
   * @return A list containing all the queues
   */
  public List<Queue> getQueues() {
    // Without stored queues, a new empty list is returned on each call, so additions to it are
    // lost. Otherwise the stored list itself is returned, and changes to it are kept.
    return queues != null ? queues : new ArrayList<Queue>();
  }

  /**
   * Sets the queues.
   *
   * @param queues The queues
   */
  public void setQueues(List<Queue> queues) {
    // Null is ignored, so once set the list cannot be reset to null.
    if (queues != null) {
      this.queues = queues;
    }
  }

}
