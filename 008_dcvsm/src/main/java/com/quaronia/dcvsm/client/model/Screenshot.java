/*
 * Stores a base64-encoded screenshot and its format, and writes it as a decoded image file into a
 * spooler directory. The text is first stripped of BEGIN/END marker lines, then decoded and
 * written to a temporary file. That file is moved onto the final name, so readers see either the
 * old file or the complete new one when the file system supports atomic moves. Failures are logged
 * through the supplied Log rather than thrown, except for an unsupported format.
 */
package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

import javax.xml.bind.DatatypeConverter;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class Screenshot {

    private String base64Image;

    private String format;

    public Screenshot(final String base64Image, final String format) {
        this.base64Image = base64Image;
        this.format = format;
    }

    /**
     * Returns the remaining lines joined with no separators, so a multi-line body becomes one
     * base64 string; on a read error it logs and returns whatever was collected so far.
     */
    private String removeEnclosure(final String base64Image, final Log efLog) {
        final StringBuilder output = new StringBuilder();
        final StringReader stringReader = new StringReader(base64Image);

        try (final BufferedReader reader = new BufferedReader(stringReader)) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (!(line.startsWith("-----BEGIN") || line.startsWith("-----END"))) {
                    output.append(line);
                }
            }
        } catch (final IOException e) {
            efLog.error("Session#WriteScreenshot: failed removing enclosure from base64 screenshot image.");
        }
        return output.toString();
    }

    /**
     * The result is always named screenshot.<format>, so each call replaces the previous
     * screenshot in the same directory.
     */
    public void write(final Path spoolerDir, final Log efLog) {

        // Only png is accepted; a null format fails here with a NullPointerException.
        if (!format.equals("png")) {
            throw new UnsupportedOperationException();
        }

        final String output = removeEnclosure(base64Image, efLog);

        final String fileName = String.format("screenshot.%s", format);
        final Path screenshotPath = spoolerDir.resolve(fileName);
        // Writing goes to screenshot.png.tmp first; CREATE with TRUNCATE_EXISTING overwrites
        // leftovers from an earlier failed write.
        final Path tmpScreenshotPath = spoolerDir.resolve(fileName + ".tmp");

        try (final FileChannel outChannel = FileChannel.open(
                tmpScreenshotPath,
                EnumSet.of(
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE
                ))) {
            final byte[] screenshotBytes = DatatypeConverter.parseBase64Binary(output);
            outChannel.write(ByteBuffer.wrap(screenshotBytes));
            java.nio.file.Files.move(tmpScreenshotPath, screenshotPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

        } catch (final AtomicMoveNotSupportedException atomicMoveNotSupportedException) {
            // When the file system cannot move atomically, the same move is retried without
            // ATOMIC_MOVE, still replacing any existing file.
            try {
                efLog.warn(String.format("Session#WriteScreenshot: failed writing screenshot image in: %s. Atomic move not supported. ", screenshotPath.toString()));
                Files.move(tmpScreenshotPath, screenshotPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException e) {
                efLog.error(String.format("Session#WriteScreenshot: failed writing screenshot image in: %s.", screenshotPath.toString()));
            }
        } catch (IOException e) {
            efLog.error(String.format("Session#WriteScreenshot: failed writing screenshot image in: %s.", spoolerDir.toString()));
        }
    }

}
