/*
 * AspectJ around closure that, when proceeded, runs the VdiService sessions body with its captured
 * state.
 */
package com.raldanor.rest.vdi;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SessionsClosure extends AroundClosure {

	public SessionsClosure(final Object[] args) {
		super(args);
	}

	@Override
	public Object run(final Object[] args) {
		final Object[] state = super.state;
		// Uses the constructor's array, not run's argument, in the order service, two strings,
		// join point.
		return VdiService.sessions_aroundBody0((VdiService) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]);
	}

}
