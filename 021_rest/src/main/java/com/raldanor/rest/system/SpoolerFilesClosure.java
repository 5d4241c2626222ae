/*
 * Lets AspectJ around advice proceed into SystemService.spoolerFiles_aroundBody8 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SpoolerFilesClosure extends AroundClosure {

	public SpoolerFilesClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service, entry ID, details string and
	 * JoinPoint at indexes 0 to 3.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		String entryId = (String) state[1];
		String details = (String) state[2];
		JoinPoint thisJoinPoint = (JoinPoint) state[3];					
		return SystemService.spoolerFiles_aroundBody8(systemService, entryId, details, thisJoinPoint);
	}	
}
