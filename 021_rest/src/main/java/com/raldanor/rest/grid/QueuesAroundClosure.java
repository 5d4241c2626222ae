/*
 * Holds captured call state and, when run, passes it to the static GridService.queues_aroundBody6
 * and returns whatever that method yields.
 */
package com.raldanor.rest.grid;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class QueuesAroundClosure extends AroundClosure {
    public QueuesAroundClosure(Object[] closureState) { super(closureState); }
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Four slots in fixed order: service, two strings, join point.
        return GridService.queues_aroundBody6((GridService)state[0], (String)state[1], (String)state[2], (JoinPoint)state[3]);
    }
}
