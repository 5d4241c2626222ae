/*
 * Stand-in for the portal server's scheduled trigger (host API, not part of this project): a trigger kept in its
 * file, with the service it calls and the user it runs as. Its owner or an admin may delete it.
 */
package com.raldanor.scheduler;

import com.raldanor.acl.UnauthorizedOperationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class TriggerDetails extends Trigger {

    final Path file;
    final String uri;
    final String user;
    final Map<String, String> params;
    private final boolean deletable;

    TriggerDetails(Path file, Trigger trigger, String uri, String user, Map<String, String> params, boolean deletable) {
        super(trigger.id, trigger.group, trigger.startTime, trigger.repeatCount, trigger.persistent, trigger.onDuplicate);
        this.file = file;
        this.uri = uri;
        this.user = user;
        this.params = params;
        this.deletable = deletable;
    }

    public void delete() throws UnauthorizedOperationException {
        if (!deletable) {
            throw new UnauthorizedOperationException("Only " + user + " or an admin may delete trigger " + group + "/" + id);
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return group + "/" + id + " (" + uri + " as " + user + " at " + startTime.toInstant() + (repeatCount > 0 ? ", " + repeatCount + " more" : "") + ")";
    }
}
