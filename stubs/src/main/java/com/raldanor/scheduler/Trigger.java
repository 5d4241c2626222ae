/*
 * Stand-in for the portal server's scheduler trigger (host API, not part of this project): when a scheduled service
 * call starts, and how often it repeats after that.
 */
package com.raldanor.scheduler;

import java.util.Date;

public class Trigger {

    final String id;
    final String group;
    final Date startTime;
    final int repeatCount;
    final boolean persistent;
    final TriggerBuilder.OnDuplicateBehavior onDuplicate;

    Trigger(String id, String group, Date startTime, int repeatCount, boolean persistent, TriggerBuilder.OnDuplicateBehavior onDuplicate) {
        this.id = id;
        this.group = group;
        this.startTime = startTime;
        this.repeatCount = repeatCount;
        this.persistent = persistent;
        this.onDuplicate = onDuplicate;
    }

    public Date getStartTime() {
        return startTime;
    }
}
