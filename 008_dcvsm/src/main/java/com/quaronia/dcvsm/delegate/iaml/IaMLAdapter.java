package com.quaronia.dcvsm.delegate.iaml;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;

/**
 * Contract for delegates that answer session queries with IaML lists. Implementations return
 * remote sessions, reconciling them with RaldaNor spoolers, and report local and remote failures
 * as separate checked exceptions.
 */
public interface IaMLAdapter {
	
	/**
	 * Query for DCVSM sessions.
	 * 
	 * @param clusterId a nullable cluster ID value
	 * @return a map of remote sessions converted to {@link DelegateSessionListType} instance
	 * @throws IaMLException in case of remote platform errors
	 * @throws EFErrorException in case of EF local processing errors
	 */
	DelegateSessionListType getAllDelegateSessions(String clusterId)
			throws IaMLException, EFErrorException;

	/**
	 * Query for DCVSM session.
	 * 
	 * @param delegateSessionId the ID of the session the is being requested
	 * @param clusterId a nullable cluster ID value
	 * @return a map of remote sessions converted to {@link DelegateSessionListType} instance (containing a single session).
	 * @throws IaMLException in case of remote platform errors
	 * @throws EFErrorException in case of EF local processing errors
	 */
	DelegateSessionListType getDelegateSessionInfo(
			String delegateSessionId, String clusterId)
			throws IaMLException, EFErrorException;

}
