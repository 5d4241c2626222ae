/*
 * Keeps registered components in a copy-on-write set, so iterating while another thread registers
 * sees a snapshot and never throws.
 */
package com.raldanor.common.license;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The registered licensed components, in registration order.
 */
public class LicensedComponentTable implements Iterable<LicensedComponent> {

    /**
     * Duplicates are judged by equals, so two objects with one id are both kept.
     */
    private final Set<LicensedComponent> components = new CopyOnWriteArraySet<>();

    public void register(LicensedComponent component) {
        components.add(component);
    }

    public boolean isRegistered(String id) {
        return components.stream().anyMatch(c -> c.getId().equals(id));
    }

    @Override
    public Iterator<LicensedComponent> iterator() {
        return components.iterator();
    }
}
