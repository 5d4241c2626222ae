/*
 * Holds captured call state and, when run, passes it to the static
 * GridService.clusters_aroundBody0, returning its result.
 */
package com.raldanor.rest.grid;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClustersAroundClosure extends AroundClosure {
    public ClustersAroundClosure(Object[] closureState) { super(closureState); }
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Only two slots are read: the service first, the join point second.
        return GridService.clusters_aroundBody0((GridService)state[0], (JoinPoint)state[1]);
    }
}
