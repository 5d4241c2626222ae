/*
 * Lets AspectJ around advice proceed into SystemService.getService_aroundBody2 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetServiceClosure extends AroundClosure {

	public GetServiceClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service, service name, session ID and
	 * JoinPoint at indexes 0 to 3.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		String service = (String) state[1];
		String sessionID = (String) state[2];
		JoinPoint thisJoinPoint = (JoinPoint) state[3];					
		return SystemService.getService_aroundBody2(systemService, service, sessionID, thisJoinPoint);
	}	
}
