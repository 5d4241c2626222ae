/*
 * Holds captured call state and, when run, passes it to the static
 * GridService.suspendJob_aroundBody20, returning its result; inputs come from state, not args.
 */
package com.raldanor.rest.grid;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SuspendJobAroundClosure extends AroundClosure {
    public SuspendJobAroundClosure(Object[] closureState) { super(closureState); }
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Five slots in fixed order: service, three strings, join point.
        return GridService.suspendJob_aroundBody20((GridService)state[0], (String)state[1], (String)state[2], (String)state[3], (JoinPoint)state[4]);
    }
}
