/*
 * Lets AspectJ around advice proceed into SystemService.services_aroundBody0 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ServicesClosure extends AroundClosure {

	public ServicesClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service, the service name and the
	 * JoinPoint at indexes 0 to 2.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		String service = (String) state[1];
		JoinPoint thisJoinPoint = (JoinPoint) state[2];					
		return SystemService.services_aroundBody0(systemService, service, thisJoinPoint);
	}	
}
