/*
 * Lets AspectJ around advice proceed into SystemService.submitService_aroundBody4 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SubmitServiceClosure extends AroundClosure {

	public SubmitServiceClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service, the ServiceRequest and the
	 * JoinPoint at indexes 0 to 2.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		ServiceRequest serviceRequest = (ServiceRequest) state[1];
		JoinPoint thisJoinPoint = (JoinPoint) state[2];					
		return SystemService.submitService_aroundBody4(systemService, serviceRequest, thisJoinPoint);
	}	
}
