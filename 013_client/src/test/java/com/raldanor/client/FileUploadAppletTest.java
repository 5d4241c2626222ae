/*
 * Drives FileUploadApplet in single and multiple mode against a local web host. The home folder
 * holds two .txt files and one .log file, and the page filter is "*.txt". Each test opens the
 * applet, picks files through its chooser, calls upload and waits for the named page callback. It
 * then reads the spooler path the applet wrote into the page and checks the uploaded files there.
 * host and web are closed after every test, whether it passed or failed.
 */
package com.raldanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.stubs.applet.AppletHost;
import com.raldanor.stubs.web.WebHost;

import java.awt.EventQueue;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploadAppletTest {

    @TempDir
    Path home;
    private WebHost web;
    private AppletHost host;
    private FileUploadApplet applet;

    @BeforeEach
    void files() throws Exception {
        Gui.assumeDisplay();
        Files.createDirectories(home.resolve("docs"));
        Files.writeString(home.resolve("docs/a.txt"), "alpha");
        // "beta" repeated 50,000 times is 200,000 bytes, so the size check shows the whole file
        // arrived.
        Files.writeString(home.resolve("docs/b.txt"), "beta".repeat(50_000));
        Files.writeString(home.resolve("docs/c.log"), "log");
        web = new WebHost(0).start();
    }

    @AfterEach
    void close() throws Exception {
        // The null checks cover a test that assumeDisplay skipped before anything was opened.
        if (host != null) {
            host.close();
        }
        if (web != null) {
            web.stop();
        }
    }

    @Test
    void multiUploadsTheFilteredFilesOfAFolderThenSetsThePageFields() throws Exception {
        open(true);
        choose(home.resolve("docs"));
        // Picking the folder lists only its files that pass *.txt: a.txt and b.txt, not c.log.
        assertEquals(2, Gui.find(JTable.class).getRowCount());

        // With no spooler given, the applet sets the page's spooler field itself, which spoolerOf
        // reads afterwards; the second argument names the page function called with the result.
        applet.upload(null, "efApplets.uploaded");
        Gui.until(() -> host.pageCalls().contains("efApplets.uploaded(true)"));

        Path spooler = spoolerOf(host);
        assertEquals("alpha", Files.readString(spooler.resolve("docs/a.txt")));
        assertEquals(200_000, Files.size(spooler.resolve("docs/b.txt")));
        // c.log failed the filter, so it must not reach the spooler.
        assertFalse(Files.exists(spooler.resolve("docs/c.log")));
        // The option field gets the relative paths joined with the separator parameter.
        assertTrue(host.pageCalls().contains("efApplets.setAppletField(files, docs/a.txt;docs/b.txt)"));
    }

    @Test
    void singleUploadsOneFileAtATimeAndReusesTheSpooler() throws Exception {
        open(false);
        JTextField field = Gui.find(JTextField.class);
        // c.log fails the filter, so the text field stays empty; a.txt is then picked instead.
        choose(home.resolve("docs/c.log"));
        assertEquals("", field.getText());
        choose(home.resolve("docs/a.txt"));
        // the page is left and visited again: the applet is stopped, then started
        applet.stop();
        // Waits until no thread named MFU-Thread is left, so start() begins from a fully stopped
        // applet.
        Gui.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MFU-Thread")));
        applet.start();
        // The pick made before stop must survive the restart, since a.txt is expected in the
        // spooler afterwards.
        applet.upload(null, "uploaded");
        Gui.until(() -> host.pageCalls().contains("uploaded(true)"));
        Path spooler = spoolerOf(host);

        // typed path, into the spooler the page got back
        host.pageCalls().clear();
        Gui.onEdt(() -> {
            field.setText(home.resolve("docs/b.txt").toString());
            // postActionEvent acts as Enter in the field and selects the typed path without the
            // chooser.
            field.postActionEvent();
        });
        applet.upload(WebHost.uri(spooler), "uploaded");
        Gui.until(() -> host.pageCalls().contains("uploaded(true)"));

        assertEquals(spooler, spoolerOf(host));
        assertEquals("alpha", Files.readString(spooler.resolve("a.txt")));
        assertEquals(200_000, Files.size(spooler.resolve("b.txt")));
        // In single mode the option field lists only the latest file, with no folder prefix.
        assertTrue(host.pageCalls().contains("efApplets.setAppletField(files, b.txt)"));
    }

    private void open(boolean multi) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("multi", Boolean.toString(multi));
        params.put("filter_1_desc", "Text files");
        params.put("filter_1_value", "*.txt");
        params.put("spoolerField", "spooler");
        params.put("optionField", "files");
        params.put("separator", ";");
        applet = new FileUploadApplet();
        host = new AppletHost(applet, new URL(web.base() + "/client/upload/"), params).open();
    }

    /** Browse, pick the file in the chooser (its filter is the page's), OK. */
    private void choose(Path file) throws Exception {
        // Multiple mode has a Browse button inside the applet; in single mode the first showing
        // button is used.
        JButton browse = applet.isMultipleSelectionEnabled() ? (JButton) Gui.button(applet, "Browse")
                : Gui.find(JButton.class);
        EventQueue.invokeLater(browse::doClick);
        JFileChooser chooser = Gui.find(JFileChooser.class);
        Gui.onEdt(() -> {
            assertEquals("Text files", chooser.getFileFilter().getDescription());
            // Both selections are set, so the pick works whether the chooser allows multiple
            // selection or not.
            chooser.setSelectedFiles(new File[] {file.toFile()});
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
        Gui.until(() -> !chooser.isShowing());
        // An empty task on the event thread returns only after the events queued by the approval
        // have run.
        Gui.onEdt(() -> { });
    }

    private static Path spoolerOf(AppletHost host) {
        String prefix = "efApplets.setAppletField(spooler, spooler://";
        String call = host.pageCalls().stream().filter(c -> c.startsWith(prefix)).findFirst().orElseThrow();
        return Paths.get(call.substring(prefix.length(), call.length() - 1));
    }
}
