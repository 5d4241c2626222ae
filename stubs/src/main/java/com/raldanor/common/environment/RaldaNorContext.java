/*
 * Stand-in for the portal server's context (host API, not part of this project): where the server runs, from
 * the setting EF_RUNNING_ON_EC2 (off unless "true").
 */
package com.raldanor.common.environment;

public class RaldaNorContext {

    private final boolean runningOnEc2;

    public RaldaNorContext(boolean runningOnEc2) {
        this.runningOnEc2 = runningOnEc2;
    }

    public boolean isRunningOnEc2() {
        return runningOnEc2;
    }
}
