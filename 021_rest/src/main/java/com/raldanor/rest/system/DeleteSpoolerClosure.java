/*
 * Lets AspectJ around advice proceed into SystemService.deleteSpooler_aroundBody6 by unpacking the
 * state captured at the join point.
 */
package com.raldanor.rest.system;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DeleteSpoolerClosure extends AroundClosure {

	public DeleteSpoolerClosure(Object[] state) {
		super(state);
	}

	/**
	 * The parms argument is ignored; state must hold the service, spooler ID and JoinPoint at
	 * indexes 0 to 2, or a cast fails.
	 */
	public Object run(Object[] parms) {
		Object[] state = super.state;
		SystemService systemService = (SystemService) state[0];
		String spoolerID = (String) state[1];
		JoinPoint thisJoinPoint = (JoinPoint) state[2];					
		return SystemService.deleteSpooler_aroundBody6(systemService, spoolerID, thisJoinPoint);
	}	
}
