/*
 * Converts a generated swagger session into a Lombok model whose fluent setters return the object,
 * so conversion is one chain plus null-guarded steps. It defaults missing counts to zero and a
 * missing last-disconnection time to "None". The server is nested through Server.from, and
 * lookupStatus parses status text into the Status enum.
 */
package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;

import java.util.Locale;

import lombok.Data;
import lombok.Getter;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class Session {

    /**
     * The value is the display text; is() compares it ignoring case, so CONSOLE.is("console") is
     * true.
     */
    public enum Type {
        CONSOLE("Console"),
        VIRTUAL("Virtual");

        @Getter
        @Accessors(fluent = true)
        private final String value;

        Type (String name) {
            this.value = name;
        }

        public boolean is(String type) {
            return value.equalsIgnoreCase(type);
        }
    }

    /**
     * Each name matches its constant's name, so lookupStatus can resolve a string with valueOf
     * once it is upper-cased.
     */
    public enum Status {
        READY("READY"),
        CREATING("CREATING"),
        DELETED("DELETED"),
        DELETING("DELETING"),
        UNKNOWN("UNKNOWN");

        private String name;

        Status (String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static Session From(io.swagger.client.model.Session session) {
        Session s = new Session()
            .id(session.getId())
            .name(session.getName())
            .owner(session.getOwner())
            .type(session.getType())
            .state(session.getState())
            .stateReason(session.getStateReason())
            .subState(session.getSubstate())
            .storageRoot(session.getStorageRoot());

        // The count fields are primitive longs that cannot hold null, so an absent value is stored
        // as 0.
        if(session.getMaxConcurrentClients() != null){
            s.maxConcurrentClients(session.getMaxConcurrentClients());
        }else{
            s.maxConcurrentClients(0);
        }

        if(session.getNumOfConnections() != null) {
            s.numOfConnections(session.getNumOfConnections());
        }else{
            s.numOfConnections(0);
        }

        // A null creation time leaves the field null, while a null last-disconnection time becomes
        // the text "None" below.
        if(session.getCreationTime() != null) {
            s.creationTime(session.getCreationTime().toLocalDateTime().toString());
        }

        if(session.getLastDisconnectionTime() != null) {
            s.lastDisconnectionTime(session.getLastDisconnectionTime().toLocalDateTime().toString());
        }else{
            s.lastDisconnectionTime("None");
        }


        // With no server the field stays null, so callers must check it before use.
        if(session.getServer() != null) {
            s.server(Server.from(session.getServer()));
        }

        return s;
    }

    /**
     * Null or unmatched input is logged and yields UNKNOWN, never an exception; for example
     * "ready" yields READY and "bogus" yields UNKNOWN.
     */
    public static Session.Status lookupStatus(String statusString, Log efLog) {
        if(statusString == null){
            efLog.error("Session#LookupStatue: statusString parameter is null. Returning UNKNOWN state.");
            return Status.UNKNOWN;
        }

        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so a lower-case i
            // still maps to I.
            return Status.valueOf(statusString.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e)  {
            efLog.error(String.format("Session#LookupStatue: statusString parameter %s is invalid. Returning UNKNOWN state.", statusString));
            return Status.UNKNOWN;
        }
    }

    private String id;
    private String name;
    private String owner;
    private Server server;
    private String type;
    private long maxConcurrentClients;
    private String state;
    private String stateReason;
    private String subState;
    private String creationTime;
    private String lastDisconnectionTime;
    private long numOfConnections;
    private String storageRoot;
}
