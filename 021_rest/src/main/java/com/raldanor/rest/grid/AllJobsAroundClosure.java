/*
 * Holds captured call state and, when run, passes it to the static
 * GridService.allJobs_aroundBody10 and returns that method's result unchanged.
 */
package com.raldanor.rest.grid;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AllJobsAroundClosure extends AroundClosure {
    public AllJobsAroundClosure(Object[] closureState) { super(closureState); }
    public Object run(Object[] args) {
        // Slots are read as service, two strings, join point; any other order fails the casts.
        Object[] state = this.state;
        return GridService.allJobs_aroundBody10((GridService)state[0], (String)state[1], (String)state[2], (JoinPoint)state[3]);
    }
}
