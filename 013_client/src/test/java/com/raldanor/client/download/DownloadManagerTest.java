/*
 * Runs a DownloadManager against a local web host that serves a spooler folder. Two files are
 * queued into a target folder that already holds an a.txt. The test polls both tasks for up to 20
 * seconds, then checks that the existing file is kept, that the clashing download is saved as
 * a_1.txt, and that the task reports 100 percent.
 */
package com.raldanor.client.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldanor.stubs.web.WebHost;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadManagerTest {

    @Test
    void downloadsIntoTheTargetFolderWithoutOverwriting(@TempDir Path target) throws Exception {
        WebHost web = new WebHost(0).start();
        try {
            Path spooler = Files.createTempDirectory(WebHost.spoolerRoot(), "manager");
            Files.writeString(spooler.resolve("a.txt"), "alpha");
            Files.writeString(spooler.resolve("b.txt"), "beta");
            Files.writeString(target.resolve("a.txt"), "mine");

            DownloadManager manager = new DownloadManager(2);
            manager.start();
            // The spooler URI contains characters such as ':' and '/', so it goes URL-encoded in
            // the _spooler query parameter.
            String query = "?_spooler=" + URLEncoder.encode(WebHost.uri(spooler), StandardCharsets.UTF_8);
            DownloadTask a = manager.enqueueDownloadTask(URI.create(web.base() + "/raldanor/download/a.txt" + query),
                    target.toFile(), Map.of());
            DownloadTask b = manager.enqueueDownloadTask(URI.create(web.base() + "/raldanor/download/b.txt" + query),
                    target.toFile(), Map.of());
            // The loop ends as soon as both tasks are FINISHED or the deadline passes; the asserts
            // below then show which one happened.
            for (long end = System.currentTimeMillis() + 20_000; (a.getState() != DownloadTask.State.FINISHED
                    || b.getState() != DownloadTask.State.FINISHED) && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
            assertEquals(DownloadTask.State.FINISHED, a.getState());
            assertEquals(DownloadTask.State.FINISHED, b.getState());
            assertEquals("mine", Files.readString(target.resolve("a.txt")));
            // The name clash is settled by adding _1 before the extension, not by overwriting.
            assertEquals("alpha", Files.readString(target.resolve("a_1.txt")));
            assertEquals("beta", Files.readString(target.resolve("b.txt")));
            assertEquals(100, a.getPercentComplete());
        } finally {
            web.stop();
        }
    }
}
