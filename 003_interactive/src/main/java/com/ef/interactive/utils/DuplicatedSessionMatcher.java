package com.ef.interactive.utils;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Determine whether there are duplicated sessions, compute statistics about
 * them and returns the XML utility node.
 */
public class DuplicatedSessionMatcher {

    private final ScriptletEnvironment raldanor;
    private final EfUtils.SessionStatus[] sessionStates;
    private final List<SpoolerDetails> duplicates;
    private final String classLabel;
    private final int maxSessions;

    /**
     * C'tor
     *
     * @param raldanor
     *            the associated Raldanor object
     * @param user
     *            the user for which check duplications
     * @param interactiveClass
     *            the interactive session class
     * @param interactiveClassLabel
     *            the interactive session class label
     * @param interactiveMaxSessions
     *            the interactive session class max sessions (strings) or null |
     *            blank to automatically retrieve INTERACTIVE_DEFAULT_MAX_SESSIONS
     * @param sessionStates
     *            the states used to look in the spoolers
     */
    public DuplicatedSessionMatcher(final ScriptletEnvironment raldanor, final String user,
            final String interactiveClass, final String interactiveClassLabel,
            final String interactiveMaxSessions, final EfUtils.SessionStatus... sessionStates) {
        // Assigned first because getMaxSessionLimit below logs through getLog, which reads this
        // field.
        this.raldanor = raldanor;

        this.sessionStates = sessionStates;
        
        // set the class
        this.classLabel = EfUtils.isVoid(interactiveClassLabel) ? "" : interactiveClassLabel;
        // compute the max allowed sessions
        this.maxSessions = getMaxSessionLimit(interactiveMaxSessions);
        
        // With no class no spooler query runs, so hasDuplicates is false and allowsMore is false
        // only when the limit is 0.
        if(EfUtils.isVoid(interactiveClass)) {
            this.duplicates = new ArrayList<>();
        } else {
            // compute the duplicated
            this.duplicates = this.getDuplicates(user, interactiveClass);
        }
    }

    /**
     * Gets my Log
     */
    private Log getLog() {
        return raldanor.getLog(getClass().getName());
    }

    /**
     * Do I have duplicates ?
     * 
     * @return true if yes, false otherwise
     */
    public boolean hasDuplicates() {
        return !duplicates.isEmpty();
    }

    /**
     * Can I allow more sessions ?
     * 
     * @return true if yes, false otherwise
     */
    public boolean allowsMore() {
        // A negative limit means unlimited. For example, a limit of 2 with 2 matches gives false,
        // and a limit of 0 always gives false.
        return (maxSessions < 0) || (duplicates.size() < maxSessions);
    }

    /**
     * finds the duplicated sessions
     * 
     * @param user
     *            the user
     * @param interactiveClass
     *            the interactive class
     * @return the list of duplicated sessions (may be empty but not null)
     */
    private List<SpoolerDetails> getDuplicates(final String user, final String interactiveClass) {
        // A spooler matches only if it has this user and class, a status among sessionStates, and
        // type "session".
        Predicate<SpoolerDetails> predicate = (spoolerDetails -> {
           return user.equals(spoolerDetails.getUser()) 
                   && interactiveClass.equals(spoolerDetails.getMetadata("INTERACTIVE_SESSION_CLASS"));
        });
        
        // on the alive interactive sessions states
        Predicate<SpoolerDetails> sameState = (spoolerDetails) -> false;
        // Starts from an always-false predicate, so an empty sessionStates matches nothing and the
        // list comes back empty.
        for (EfUtils.SessionStatus sessionState: this.sessionStates) {
            sameState = sameState.or((spoolerDetails) -> {
                return sessionState.name()
                        .equals(spoolerDetails.getMetadata("INTERACTIVE_SESSION_STATUS"));
            });
        }
        predicate = predicate.and(sameState);
        
        // interactive sessions only
        predicate = predicate.and((spoolerDetails) -> {
           return "session".equals(spoolerDetails.getType());
        });
        
        return raldanor.querySpoolers(predicate);
    }

    /**
     * Returns my XML representation
     * 
     * @return the XML representation
     */
    public Element toElement() {
        return toDuplicatedSessionsNode(duplicates, classLabel, maxSessions);
    }

    /**
     * Create a Duplicated Session Node XML
     * 
     * @param dupSessions
     *            the list of duplicated sessions
     * @param classLabel
     *            the interactive session class
     * @param max
     *            max number of allowed session, negative means no limit
     */
    private Element toDuplicatedSessionsNode(final List<SpoolerDetails> dupSessions, final String classLabel,
            final int max) {
        final Document doc = XMLUtils.emptyDocument();
        final Element res = doc.createElementNS(
                "http://www.raldanor.com/2012/Interactive", "ia:duplicated-sessions");
        res.setAttribute("label", classLabel);
        res.setAttribute("tot", Integer.toString(dupSessions.size()));
        res.setAttribute("allow-more", String.valueOf(this.allowsMore()));
        res.setAttribute("max", Integer.toString(max));

        // The element becomes the document root before the session nodes are built against the
        // same document.
        doc.appendChild(res);

        for (final SpoolerDetails spoolerDetails : dupSessions) {
            res.appendChild(spoolerDetails.toNode(doc));
        }

        return res;
    }

    /**
     * Get the max allowed session of a given class
     *
     * @param inputMaxSessions
     *            the input max sessions or null | blank to get the system
     *            default
     */
    private int getMaxSessionLimit(final String inputMaxSessions) {
        // An explicit value overrides INTERACTIVE_DEFAULT_MAX_SESSIONS. A non-integer in either is
        // logged and rethrown as IllegalArgumentException, which leaves the constructor.
        int value;

        if (!EfUtils.isVoid(inputMaxSessions)) {
            try {
                value = Integer.parseInt(inputMaxSessions);
            } catch (final NumberFormatException e) {
                final String message = "Illegal value (" + inputMaxSessions + ") for interactive max sessions.";
                getLog().error(message, e);
                throw new IllegalArgumentException(message, e);
            }
        } else {
            final String defaultValue = raldanor.getEnvironment()
                    .getProperty("INTERACTIVE_DEFAULT_MAX_SESSIONS");
            try {
                // An unset or blank default gives -1, meaning no limit.
                value = EfUtils.isVoid(defaultValue) ? -1 : Integer.parseInt(defaultValue);
            } catch (final NumberFormatException e) {
                final String message = "Illegal value (" + defaultValue
                        + ") for interactive max sessions. Check configuration.";
                getLog().error(message, e);
                throw new IllegalArgumentException(message, e);
            }
        }

        return value;
    }
}
