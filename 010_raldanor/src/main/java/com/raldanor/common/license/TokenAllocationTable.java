/*
 * Counts tokens per licence and per session in nested insertion-ordered maps, all guarded by the
 * instance lock. getTokens adds to a session's holding and creates it on first use. The release
 * methods remove whole holdings and drop any licence left with none, so no empty inner map is
 * kept. The report methods copy these maps out.
 */
package com.raldanor.common.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Tokens held by sessions, per licence id. The session's user is read from its "EF_USER" attribute.
 */
public class TokenAllocationTable {

    private static final class Holding {
        private final SessionDetails session;
        /**
         * A running total that only grows until the holding is removed.
         */
        private int tokens;

        private Holding(SessionDetails session) {
            this.session = session;
        }
    }

    /** licence id → session id → holding */
    private final Map<String, Map<String, Holding>> allocations = new LinkedHashMap<>();

    public synchronized boolean hasToken(HttpSession session, String licenseId) {
        Map<String, Holding> holdings = allocations.get(licenseId);
        // A holding counts as held even with zero tokens, e.g. after getTokens(session, id, 0).
        return holdings != null && holdings.containsKey(session.getId());
    }

    public synchronized void getTokens(HttpSession session, String licenseId, int tokens) {
        // The user is read only when the holding is first created, so later changes to the
        // attribute are not picked up. Two calls adding 2 and then 3 leave 5.
        allocations.computeIfAbsent(licenseId, k -> new LinkedHashMap<>())
                .computeIfAbsent(session.getId(), id -> new Holding(new SessionDetails(id, (String) session.getAttribute("EF_USER"))))
                .tokens += tokens;
    }

    public synchronized int tokens(String licenseId) {
        Map<String, Holding> holdings = allocations.get(licenseId);
        // The sum over all sessions holding the licence; an unknown id gives 0.
        return holdings == null ? 0 : holdings.values().stream().mapToInt(h -> h.tokens).sum();
    }

    public synchronized void releaseSessionLicenses(String sessionId) {
        allocations.values().forEach(holdings -> holdings.remove(sessionId));
        // Drops licences left with no holder, keeping the rule that no empty inner map stays.
        allocations.values().removeIf(Map::isEmpty);
    }

    public synchronized void releaseToken(String sessionId, String licenseId) {
        Map<String, Holding> holdings = allocations.get(licenseId);
        if (holdings != null) {
            // Removes the whole holding, whatever its count, not a single token.
            holdings.remove(sessionId);
            if (holdings.isEmpty()) {
                allocations.remove(licenseId);
            }
        }
    }

    public synchronized Map<String, List<SessionDetails>> getLicenseSessionMap() {
        // Builds a new map and new lists; licences appear in the order they were first allocated.
        Map<String, List<SessionDetails>> map = new LinkedHashMap<>();
        allocations.forEach((id, holdings) -> {
            List<SessionDetails> sessions = new ArrayList<>();
            holdings.values().forEach(h -> sessions.add(h.session));
            map.put(id, sessions);
        });
        return map;
    }
}
