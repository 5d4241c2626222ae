/*
 * AspectJ around closure that, when proceeded, runs the VdiService connect body with its captured
 * state.
 */
package com.raldanor.rest.vdi;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ConnectClosure extends AroundClosure {

	public ConnectClosure(final Object[] args) {
		super(args);
	}

	@Override
	public Object run(final Object[] args) {
		final Object[] state = super.state;
		// The state order is service, string, ConnectionType, join point; run's own argument is
		// ignored.
		return VdiService.connect_aroundBody8((VdiService) state[0], (String) state[1], (ConnectionType) state[2], (JoinPoint) state[3]);
	}

}
