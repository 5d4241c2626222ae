/*
 * Tracks two insertion-ordered host sets, the hosts holding a token and the hosts shown as
 * unlicensed, with every method synchronized on the instance. getToken moves a host from the
 * unlicensed set to the licensed one. releaseTokens and unregisterUnlicensedHosts drop hosts from
 * the front of their set, and keep removes from both sets any host not in the given collection.
 */
package com.raldanor.common.license;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hosts holding a licence token (one each), and hosts shown as unlicensed for want of one. Oldest first.
 */
public class HostsTokenAllocationTable {

    private final Set<String> licensedHosts = new LinkedHashSet<>();
    private final Set<String> unlicensedHosts = new LinkedHashSet<>();

    public synchronized int tokens() {
        return licensedHosts.size();
    }

    /** Preemption: frees the tokens of the given number of hosts, oldest first. */
    public synchronized void releaseTokens(int count) {
        removeFirst(licensedHosts, count);
    }

    public synchronized void keep(Collection<String> hosts) {
        licensedHosts.retainAll(hosts);
        unlicensedHosts.retainAll(hosts);
    }

    public synchronized boolean hasToken(String host) {
        return licensedHosts.contains(host);
    }

    public synchronized void releaseToken(String host) {
        licensedHosts.remove(host);
    }

    public synchronized void getToken(String host) {
        // Adding a host that already holds a token leaves its place in the order unchanged.
        licensedHosts.add(host);
        unlicensedHosts.remove(host);
    }

    public synchronized void registerUnlicensedHost(String host) {
        unlicensedHosts.add(host);
    }

    public synchronized void unregisterUnlicensedHosts(int count) {
        removeFirst(unlicensedHosts, count);
    }

    public synchronized int unlicensedHosts() {
        return unlicensedHosts.size();
    }

    /**
     * Removes at most count hosts from the front: with hosts a, b, c and a count of 5, all three
     * go, and a count of zero or less removes none.
     */
    private static void removeFirst(Set<String> hosts, int count) {
        Iterator<String> it = hosts.iterator();
        for (int i = 0; i < count && it.hasNext(); i++) {
            it.next();
            it.remove();
        }
    }
}
