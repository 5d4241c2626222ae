/*
 * Lets AspectJ around advice proceed into SystemService.spoolers_aroundBody12 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SpoolersClosure extends AroundClosure {

	public SpoolersClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service at index 0 and the JoinPoint at
	 * index 1.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		JoinPoint thisJoinPoint = (JoinPoint) state[1];					
		return SystemService.spoolers_aroundBody12(systemService, thisJoinPoint);
	}	
}
