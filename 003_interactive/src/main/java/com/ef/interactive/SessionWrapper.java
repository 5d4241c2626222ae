/*
 * Defines the operations that scriptlets use to drive one interactive session. Callers get an
 * instance from SessionFactory, read its status and uri, call submit, fail or close to move it
 * through its lifecycle, and serialise it with toNode.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;

import java.util.HashMap;

import org.w3c.dom.Element;

public interface SessionWrapper {

    /**
     * The shown scriptlets catch ExecuteException from submit and return its element as their own
     * response.
     */
    void submit() throws ExecuteException, TagNotFoundException;

    void close() throws ExecuteException, TagNotFoundException;

    void fail(String warning);

    void updateScreenshot();

    String getSessionLog();

    String getConnectFile();

    /**
     * The return type is nested in AbstractSessionWrapper, so this interface depends on that
     * class.
     */
    AbstractSessionWrapper.SessionType getType();

    String getOwner();

    String getSpooler();

    String getName();

    String getRemoteType();

    String getProject();

    String getUri();

    String getSessionDir();

    String getExecutionHost();

    String getCluster();

    void setInteractiveClass(String interactiveClass);

    void setServiceSpooler(String spoolerUri);

    void setName(String name);

    void setProject(String project);

    void setCluster(String cluster);

    EfUtils.SessionStatus getStatus();

    boolean restoreStatus(long status);

    boolean setClosing();

    void updateCredentials();

    void scheduleUpdateCredentials();

    void setWarning(String warning);

    void setGroupGuests(HashMap<String, String> groups, HashMap<String, String> guests);

    Element toNode();
}
