/*
 * AspectJ around closure that, when proceeded, runs the VdiService session-info body with its
 * captured state.
 */
package com.raldanor.rest.vdi;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SessionInfoClosure extends AroundClosure {

	public SessionInfoClosure(final Object[] args) {
		super(args);
	}

	@Override
	public Object run(final Object[] args) {
		final Object[] state = super.state;
		// The state order is service, one string, join point; run's own argument is not used.
		return VdiService.sessionInfo_aroundBody4((VdiService) state[0], (String) state[1], (JoinPoint) state[2]);
	}

}
