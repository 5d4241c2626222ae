/*
 * Presents a spooler's metadata as named accessors for one interactive session. Each getter and
 * setter maps to a fixed metadata key, and reads and writes go straight to the SpoolerDetails
 * without any local copy, so values are whatever the spooler holds at call time. Submission time
 * and URI come from the spooler itself rather than from metadata. Every metadata read is logged at
 * debug level on the dcvsm channel.
 */
package com.quaronia.dcvsm;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.Date;

public class SessionDescriptor {
	/**
	 * Used only to obtain the log channel for metadata reads.
	 */
	final ScriptletEnvironment raldanor;
	/**
	 * The only store of session state: this class keeps no values of its own.
	 */
	final SpoolerDetails sessionSpooler;
	
	public SessionDescriptor(ScriptletEnvironment raldanor, SpoolerDetails sessionSpooler) {
		this.raldanor = raldanor;
		this.sessionSpooler = sessionSpooler;
	}

	public String getDelegateSessionId() {
		return getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");
	}

	public void setDelegateSessionId(String delegateSessionId) {
		setMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID", delegateSessionId);
	}
	
	public String getRemote() {
		return getMetadata("INTERACTIVE_SESSION_REMOTE");
	}
	
	/**
	 * This class has no setter for the cluster key or the remote key.
	 */
	public String getCluster() {
		return getMetadata("INTERACTIVE_SESSION_CLUSTER");
	}

	public String getDelegateSessionState() {
		return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE");
	}

	public void setDelegateSessionState(String delegateSessionState) {
		setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", delegateSessionState);
	}
	
	public String getSessionType() {
		return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_TYPE");
	}
	
	public void setSessionType(String sessionType) {
		setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_TYPE", sessionType);
	}
	
	public String getSessionName() {
		return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_NAME");
	}
	
	public void setSessionName(String sessionName) {
		setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_NAME", sessionName);
	}

	public String getSessionOwner() {
		return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_OWNER");
	}
	
	public void setSessionOwner(String owner) {
		setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_OWNER", owner);
	}
	
	/**
	 * Taken from the spooler's creation time, not from a metadata entry.
	 */
	public Date getSubmissionTime() {
		return getSpooler().getCreationTime();
	}
	
	private SpoolerDetails getSpooler() {
		return sessionSpooler;
	}

	public String getSpoolerUri() {
		return getSpooler().getUri();
	}
	
	public String getExecutionHost() {
		return getMetadata("INTERACTIVE_SESSION_EXECUTION_HOST");
	}

	public void setExecutionHost(String hostname) {
		setMetadata("INTERACTIVE_SESSION_EXECUTION_HOST", hostname);
	}

	/**
	 * Key prefixes differ. Port, IP and web URL path use INTERACTIVE_SESSION_DCV2SM_, execution
	 * host uses INTERACTIVE_SESSION_, and the delegate fields use
	 * INTERACTIVE_SESSION_DELEGATE_PUBLIC_. Renaming a key hides values already stored under the
	 * old name. The port is kept as text with no parsing or range check, so "8443" is stored as
	 * is.
	 */
	public String getExecutionPort() {
		return getMetadata("INTERACTIVE_SESSION_DCV2SM_EXECUTION_PORT");
	}

	public void setExecutionPort(String port) {
		setMetadata("INTERACTIVE_SESSION_DCV2SM_EXECUTION_PORT", port);
	}
	
	public String getWebUrlPath() {
		return getMetadata("INTERACTIVE_SESSION_DCV2SM_WEBURLPATH");
	}

	public void setWebUrlPath(String webUrl) {
		setMetadata("INTERACTIVE_SESSION_DCV2SM_WEBURLPATH", webUrl);
	}

	public String getExecutionIp() {
		return getMetadata("INTERACTIVE_SESSION_DCV2SM_EXECUTION_IP");
	}

	public void setExecutionIp(String ip) {
		setMetadata("INTERACTIVE_SESSION_DCV2SM_EXECUTION_IP", ip);
	}

    public String getOS() {
        return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_OS");
    }

    public void setOS(String os) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_OS", os);
    }

    public String getEC2PublicHostname() {
        return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_HOSTNAME");
    }

    public void setEC2PublicHostname(String publicHostname) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_HOSTNAME", publicHostname);
    }

    public String getEC2PublicIPV4() {
        return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_IPV4");
    }

    public void setEC2PublicIPV4(String ipv4) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_IPV4", ipv4);
    }

    public String getEC2InstanceId() {
        return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_ID");
    }

    public void setEC2InstanceId(String instanceId) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_ID", instanceId);
    }

    public String getEC2InstanceType() {
        return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_TYPE");
    }

    public void setEC2InstanceType(String instanceType) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_TYPE", instanceType);
    }

    /**
     * The connection count is text like every other value here, so callers that need a number must
     * parse it.
     */
    public String getActiveConnections() {
        return getMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_ACTIVE_CONNECTIONS");
    }

    public void setActiveConnections(String connections) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_ACTIVE_CONNECTIONS", connections);
    }

	/**
	 * Write-only: no getter in this class reads the storage root or last disconnection time keys.
	 */
	public void setStorageRoot(String storageRoot) {
		setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STORAGE_ROOT", storageRoot);
	}
	
    public void setLastDisconnectionTime(String lastDisconnectionTime) {
        setMetadata("INTERACTIVE_SESSION_DELEGATE_PUBLIC_LAST_DISCONNECTION_TIME", lastDisconnectionTime);
    }

	/**
	 * Fetches the log and records the key at debug level on every call. For an unknown key it
	 * returns whatever the spooler returns.
	 */
	public String getMetadata(String key) {
		Log log = raldanor.getLog("dcvsm");
		log.debug(String.format("Retrieving key: %s", key));

		return getSpooler().getMetadata(key);
	}

	/**
	 * Package-private, so arbitrary keys can only be written from this package. Other callers go
	 * through the named setters.
	 */
	void setMetadata(String key, String value) {
		getSpooler().setMetadata(key, value);
	}
}
