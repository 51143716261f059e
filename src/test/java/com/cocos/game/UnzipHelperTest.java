/*
 * Checks UnzipHelper.unzipWithProgress, which reports through bridge messages logged under the
 * JsbBridge tag: _unzipProgressCallback, _unzipCompleteCallback and _unzipErrorCallback. Each test
 * builds a zip in a temporary folder, starts the unzip with a request number, then polls the log
 * with awaitUnzipResult until a completion or error message appears. Completion carries the
 * number, a comma and the destination path; error starts with the number and a comma. The tests
 * also check what ends up in the destination folder, and the two static helpers are reused by the
 * Launch runner.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The messages that the bridge passed on to the script, in order. */
    static List<String> bridgeMessages() {
        // Each log line's text is the event name, a space, then the message body.
        return ShadowLog.getLogsForTag("JsbBridge").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Waits, at most 10 s, for the unzip's last message (complete or error); null if none came. */
    static String awaitUnzipResult() throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the 10 s limit; the whole log is scanned each round,
        // so the first complete or error message in log order wins.
        for (int i = 0; i < 200; i++) {
            for (String message : bridgeMessages()) {
                if (message.startsWith("_unzipCompleteCallback") || message.startsWith("_unzipErrorCallback")) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Arguments come in pairs of entry name then text, and each text is written as UTF-8 with the
     * default compression.
     */
    private File zipOf(String... namesAndTexts) throws Exception {
        File zip = tmp.newFile();
        // Closing the stream writes the zip's central directory, so the file is only a complete
        // zip after this block.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void extractsEveryFileIntoClearedDestAndReportsProgressThenCompletion() throws Exception {
        File zip = zipOf("a.txt", "alpha", "sub/b.txt", "bravo", "c.txt", "charlie");
        File dest = tmp.newFolder("dest");
        File old = new File(dest, "old.txt");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        UnzipHelper.unzipWithProgress(zip.getPath(), dest.getPath(), 7);

        assertEquals("_unzipCompleteCallback 7," + dest.getPath(), awaitUnzipResult());
        List<String> messages = bridgeMessages();
        // The message just before completion is progress at 100.0, written as a floating-point
        // percentage.
        assertEquals("_unzipProgressCallback 100.0", messages.get(messages.size() - 2));
        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("bravo", read(new File(dest, "sub/b.txt")));
        assertEquals("charlie", read(new File(dest, "c.txt")));
        // The destination is emptied before extracting, so a file that was already there is gone.
        assertFalse(old.exists());
    }

    @Test
    public void entryOutsideDestIsNotWritten() throws Exception {
        // An entry named ../evil.txt would land in the temporary root; it must be skipped while
        // the other entry is still extracted and the unzip still completes, and the destination
        // need not exist beforehand.
        File zip = zipOf("../evil.txt", "evil", "ok.txt", "ok");
        File dest = new File(tmp.getRoot(), "out");

        UnzipHelper.unzipWithProgress(zip.getPath(), dest.getPath(), 2);

        assertEquals("_unzipCompleteCallback 2," + dest.getPath(), awaitUnzipResult());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertEquals("ok", read(new File(dest, "ok.txt")));
    }

    @Test
    public void missingOrBrokenZipReportsErrorAndKeepsDest() throws Exception {
        File dest = tmp.newFolder("dest");
        File old = new File(dest, "old.txt");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        UnzipHelper.unzipWithProgress(new File(tmp.getRoot(), "missing.zip").getPath(), dest.getPath(), 3);
        assertTrue(awaitUnzipResult().startsWith("_unzipErrorCallback 3,"));

        // awaitUnzipResult returns the first matching message, so the first error is cleared here
        // or it would be returned again for request 4.
        ShadowLog.clear();
        File notZip = tmp.newFile("not.zip");
        Files.write(notZip.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        UnzipHelper.unzipWithProgress(notZip.getPath(), dest.getPath(), 4);
        assertTrue(awaitUnzipResult().startsWith("_unzipErrorCallback 4,"));

        // A zip that cannot be opened or read leaves the destination's existing files in place.
        assertTrue(old.exists());
    }

    @Test
    public void damagedEntryReportsErrorNotCompletion() throws Exception {
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(text);
        ZipEntry entry = new ZipEntry("a.txt");
        // A STORED entry must have its size and CRC set before it is written, since no compression
        // pass computes them, and its data appears as plain bytes in the file.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(text.length);
        entry.setCrc(crc.getValue());
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(entry);
            out.write(text);
        }
        // One byte of the stored data changes, so the entry no longer matches its CRC.
        String bytes = new String(Files.readAllBytes(zip.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(zip.toPath(), bytes.replace("hello", "jello").getBytes(StandardCharsets.ISO_8859_1));

        UnzipHelper.unzipWithProgress(zip.getPath(), new File(tmp.getRoot(), "out").getPath(), 5);

        // Reading the damaged entry hits the CRC mismatch, which must end in an error message
        // rather than completion.
        assertTrue(awaitUnzipResult().startsWith("_unzipErrorCallback 5,"));
    }
}
