/*
 * Runs FileDownloadApplet end to end against a local web host. Three files of 100,000, 200,000 and
 * 300,000 random bytes sit in a spooler folder; the test picks the target folder in the applet's
 * chooser and answers the overwrite prompt. It then compares every file byte for byte and checks
 * the page calls the applet made, which must end with the page closing itself.
 */
package com.raldanor.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.stubs.applet.AppletHost;
import com.raldanor.stubs.web.WebHost;

import java.awt.EventQueue;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloadAppletTest {

    @Test
    void downloadsTheSpoolerFilesIntoThePickedFolderAskingOnceToOverwrite(@TempDir Path target) throws Exception {
        Gui.assumeDisplay();
        WebHost web = new WebHost(0).start();
        try {
            Path spooler = Files.createTempDirectory(WebHost.spoolerRoot(), "download");
            // "b c.csv" is sent in fileList as b+c.csv, so the saved file only matches if the plus
            // is decoded back to a space.
            String[] names = {"a.txt", "b c.csv", "d.dat"};
            byte[][] data = new byte[3][];
            for (int i = 0; i < 3; i++) {
                // A seeded Random gives repeatable content, and each size matches its entry in
                // fileSizes.
                data[i] = new byte[100_000 * (i + 1)];
                new Random(i).nextBytes(data[i]);
                Files.write(spooler.resolve(names[i]), data[i]);
            }
            // Two of the three names already exist, so the prompt comes up for a.txt first; the
            // single Yes All answer must also cover d.dat.
            Files.writeString(target.resolve("a.txt"), "old");
            Files.writeString(target.resolve("d.dat"), "old");

            AppletHost host = new AppletHost(new FileDownloadApplet(), new URL(web.base() + "/client/download/"),
                    Map.of("spoolerURI", WebHost.uri(spooler), "fileList", "a.txt,b+c.csv,d.dat",
                            "fileSizes", "100000,200000,300000")).open();
            JFileChooser chooser = Gui.find(JFileChooser.class);
            Gui.onEdt(() -> {
                chooser.setSelectedFile(target.toFile());
                chooser.approveSelection();
            });
            JOptionPane question = Gui.find(JOptionPane.class);
            assertEquals("Do you want to override a.txt?", question.getMessage());
            // The click is posted to the event thread without waiting, so the test goes straight
            // on to poll for the page closing.
            EventQueue.invokeLater(() -> Gui.button(question, "Yes All").doClick());
            // a second question would block the download, and the page would never be closed
            Gui.until(host::isClosed);

            for (int i = 0; i < 3; i++) {
                assertArrayEquals(data[i], Files.readAllBytes(target.resolve(names[i])), names[i]);
            }
            List<String> calls = host.pageCalls();
            // The title reaches 100% only once all bytes are in, and self.close() must be the very
            // last page call.
            assertTrue(calls.contains("document.title=100% completed -- FileDownloadApplet"), calls::toString);
            assertEquals("self.close();", calls.get(calls.size() - 1));
        } finally {
            // Stopped in finally, so a failed assertion leaves no server running.
            web.stop();
        }
    }
}
