/*
 * Stand-in for the portal server's context (host API, not part of this project): this machine is not an EC2
 * instance, whatever the settings say.
 */
package com.raldanor.common.environment;

public class RaldaNorContext {

    public boolean isRunningOnEc2() {
        return false;
    }
}
