/*
 * Stand-in for the portal server's performance record of one server (host API, not part of this project): the local
 * server, read from this JVM's operating-system bean.
 */
package com.raldanor.common.strategy.scriptlet;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerInfo {

    public enum Status { OK, UNAVAILABLE }

    private final com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public Status getStatus() {
        return Status.OK;
    }

    public String getHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public double getSystemLoadAverage() {
        return os.getSystemLoadAverage();
    }

    public double getSystemCpuLoad() {
        return os.getCpuLoad();
    }
}
