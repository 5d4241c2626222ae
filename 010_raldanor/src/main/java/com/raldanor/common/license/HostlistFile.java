/*
 * Caches the host names of the hostlist file under EF_ROOT, and reads the file again whenever its
 * modification time differs from the one recorded at the last read. The timestamp is taken before
 * reading, so a change made during a read is picked up by the next call. A read failure leaves an
 * empty set.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The hosts a site may show: $EF_ROOT/conf/license/hostlist, one host name a line, '#' starts a comment.
 */
public class HostlistFile {

    private final File file = new File(Utils.getProperty("EF_ROOT", "."), "conf/license/hostlist");
    /**
     * Starts at -1 so that the first hosts() call reads the file.
     */
    private long readModified = -1;
    private Set<String> hosts = Collections.emptySet();

    public boolean exists() {
        return file.isFile();
    }

    /** True when the file changed since {@link #hosts()} last read it. */
    public synchronized boolean wasModified() {
        return file.lastModified() != readModified;
    }

    public synchronized Set<String> hosts() {
        if (wasModified()) {
            Set<String> read = new LinkedHashSet<>();
            long modified = file.lastModified();
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    int comment = line.indexOf('#');
                    // Example: "web01  # primary" becomes "web01"; a line that is only a comment
                    // gives an empty string and is skipped.
                    String host = (comment < 0 ? line : line.substring(0, comment)).trim();
                    if (!host.isEmpty()) {
                        read.add(host);
                    }
                }
            } catch (IOException e) {
                read.clear();
            }
            hosts = read;
            readModified = modified;
        }
        return hosts;
    }

    public boolean containsHost(String host) {
        return hosts().contains(host);
    }
}
