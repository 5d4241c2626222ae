/*
 * Checks GlobFilter with two globs separated by ';' plus a space, which must be trimmed, and
 * checks that the description comes from FilterInfo.
 */
package com.raldanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobFilterTest {

    @Test
    void acceptsNamesMatchingAnyGlobAndEveryFolder(@TempDir Path dir) {
        GlobFilter filter = new GlobFilter(new FilterInfo("Tables", "*.csv; data-?.txt", false));
        assertTrue(filter.accept(new File("x.csv")));
        // Only the file's own name is matched, so the sub/ folder is ignored; ? stands for exactly
        // one character, which rejects data-10.txt.
        assertTrue(filter.accept(new File("sub/data-1.txt")));
        assertFalse(filter.accept(new File("data-10.txt")));
        assertFalse(filter.accept(new File("x.csv.bak")));
        assertTrue(filter.accept(dir.toFile()));
        assertEquals("Tables", filter.getDescription());
    }
}
