/*
 * Stand-in for the portal server's trigger builder (host API, not part of this project). A trigger without an id
 * gets a random one, without a group "DEFAULT", without a start time now. A repeat count of N fires N more times,
 * each on the launcher's next `trigger` run. Scheduling an existing id and group replaces it, unless IGNORE.
 */
package com.raldanor.scheduler;

import java.util.Date;
import java.util.UUID;

public final class TriggerBuilder {

    public enum OnDuplicateBehavior { IGNORE }

    private String id = UUID.randomUUID().toString();
    private String group = "DEFAULT";
    private Date startTime = new Date();
    private int repeatCount;
    private boolean persistent;
    private OnDuplicateBehavior onDuplicate;

    private TriggerBuilder() {
    }

    public static TriggerBuilder newSimpleTrigger() {
        return new TriggerBuilder();
    }

    public TriggerBuilder withId(String id) { this.id = id; return this; }
    public TriggerBuilder withGroup(String group) { this.group = group; return this; }
    public TriggerBuilder onDuplicate(OnDuplicateBehavior behavior) { this.onDuplicate = behavior; return this; }
    /** Every trigger of the stand-in is kept on disk (each launcher run is a new JVM); this one is marked so. */
    public TriggerBuilder markAsPersistent() { this.persistent = true; return this; }
    public TriggerBuilder startAt(Date time) { this.startTime = time; return this; }
    public TriggerBuilder startNow() { this.startTime = new Date(); return this; }
    public TriggerBuilder withRepeatCount(int count) { this.repeatCount = count; return this; }

    public Trigger build() {
        return new Trigger(id, group, startTime, repeatCount, persistent, onDuplicate);
    }
}
