/*
 * Stand-in for the portal server's performance record of one server (host API, not part of this project): the local
 * server, read from this JVM's operating-system bean; a server named in EF_REMOTE_SERVERS is measured the same way
 * when its name is an address of this machine, else it is unavailable.
 */
package com.raldanor.common.strategy.scriptlet;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class ServerInfo {

    public enum Status { OK, UNAVAILABLE }

    private final com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private final String host;

    /** The local server. */
    public ServerInfo() {
        this(null);
    }

    /** A server of that name: available only when the name is an address of this machine, measured here. */
    public ServerInfo(String host) {
        this.host = host;
    }

    public Status getStatus() {
        try {
            InetAddress address = host == null ? null : InetAddress.getByName(host);
            return address == null || address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null
                    ? Status.OK : Status.UNAVAILABLE;
        } catch (IOException e) {
            return Status.UNAVAILABLE;
        }
    }

    public String getHost() {
        if (host != null) {
            return host;
        }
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

    /** Physical memory in bytes. */
    public long getTotalMemorySize() {
        return os.getTotalMemorySize();
    }

    public long getFreeMemorySize() {
        return os.getFreeMemorySize();
    }
}
