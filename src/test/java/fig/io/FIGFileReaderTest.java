/*
 * Checks FIGFileReader as a character stream of newline-terminated messages replayed from FIG
 * files: recorded order, reset and close, pacing by recorded gaps or a constant delay, reading
 * across several files, checking that a file is a FIG file, and Java serialization. Files are
 * recorded with FIGTestFiles.record in a temporary folder; most replays use a no-delay filter,
 * while the pacing test measures elapsed time.
 */
package fig.io;

import static fig.io.FIGTestFiles.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FIGFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replaysInRecordedOrderResetsAndRefusesReadAfterClose() throws Exception {
        File file = new File(tmp.getRoot(), "feed.fig");
        record(file, TZ_AAL_KZDC, FZ_UAL_KZNY, MALFORMED);

        FIGFileReader reader = new FIGFileReader(new FIGFile(file));
        char[] buf = new char[100];
        int n = reader.read(buf, 0, buf.length);
        // The first read returns only the first message and its newline, though the buffer could
        // hold more.
        assertEquals(TZ_AAL_KZDC + "\n", new String(buf, 0, n));
        // reset rewinds to the first message; the malformed line then comes back exactly as
        // recorded.
        reader.reset();
        BufferedReader lines = new BufferedReader(reader);
        assertEquals(TZ_AAL_KZDC, lines.readLine());
        assertEquals(FZ_UAL_KZNY, lines.readLine());
        assertEquals(MALFORMED, lines.readLine());
        assertNull(lines.readLine());
        reader.close();
        // Once closed, the reader must refuse any read with IOException.
        try {
            reader.read(buf, 0, buf.length);
            fail("read after close");
        } catch (IOException expected) {
        }
    }

    // Lower bounds only: a loaded machine may replay later, never sooner.
    @Test
    public void pacesByRecordedGapsScaledOrByConstantDelay() throws Exception {
        File file = new File(tmp.getRoot(), "paced.fig");
        FIGFileWriter writer = new FIGFileWriter(file);
        writer.write(TZ_AAL_KZDC + "\n");
        // The 300 ms sleep between the two writes is the recorded gap that replay must reproduce.
        Thread.sleep(300);
        writer.write(TZ_UAL_KZBW + "\n");
        writer.close();

        FIGFileContentFilter filter = new FIGFileContentFilter();
        // A default filter keeps the gap unscaled; the bounds 290 and 590 leave 10 ms of slack
        // below 300 and below 600 (300 times 2).
        assertTrue(gapBetweenMessages(file, filter) >= 290);
        filter.setDelayScalar(2);
        assertTrue(gapBetweenMessages(file, filter) >= 590);

        filter.setConstantDelay(200);
        filter.setDelayScalar(0.5);
        BufferedReader lines = new BufferedReader(new FIGFileReader(file, filter));
        long start = System.nanoTime();
        assertEquals(TZ_AAL_KZDC, lines.readLine());
        // The first line, with no recorded gap before it, still waits: the bound of 100 ms is the
        // 200 ms constant times 0.5.
        assertTrue((System.nanoTime() - start) / 1000000 >= 100);
        lines.close();
    }

    /**
     * Times from the first line's return to the second's, in milliseconds, using nanoTime because
     * it never goes backwards.
     */
    private static long gapBetweenMessages(File file, FIGFileContentFilter filter)
        throws IOException {
        BufferedReader lines = new BufferedReader(new FIGFileReader(file, filter));
        assertEquals(TZ_AAL_KZDC, lines.readLine());
        long first = System.nanoTime();
        assertEquals(TZ_UAL_KZBW, lines.readLine());
        long gap = (System.nanoTime() - first) / 1000000;
        lines.close();
        return gap;
    }

    @Test
    public void goesOnPastFilesWithNoMatchingMessage() throws Exception {
        String[] names = new String[3];
        String[] messages = { TZ_AAL_KZDC, TZ_UAL_KZBW, TZ_AAL_KZDC };
        for (int i = 0; i < names.length; i++) {
            File file = new File(tmp.getRoot(), "part" + i + ".fig");
            record(file, messages[i]);
            names[i] = file.getPath();
        }
        FIGFileContentFilter filter = noDelay();
        // The middle file holds only a UAL message, so nothing in it passes; the reader must go on
        // to the third file rather than end the stream.
        filter.setAirlines(new String[] { "AAL" });

        assertEquals(Arrays.asList(TZ_AAL_KZDC, TZ_AAL_KZDC),
                     replay(new FIGFileReader(names, filter)));
    }

    @Test
    public void checksThatAFileIsAFIGFile() throws Exception {
        File written = new File(tmp.getRoot(), "written.fig");
        record(written, TZ_AAL_KZDC);
        File missing = new File(tmp.getRoot(), "missing.fig");
        // A file that exists but holds plain text instead of a zip archive.
        File notZip = tmp.newFile("text.fig");
        FileOutputStream out = new FileOutputStream(notZip);
        out.write("not a zip".getBytes());
        out.close();

        assertTrue(new FIGFile(written).exists());
        assertTrue(new FIGFile(written).isValid());
        // exists is false only for the missing file, while isValid is false both for it and for
        // the non-zip file.
        assertFalse(new FIGFile(missing).exists());
        assertFalse(new FIGFile(missing).isValid());
        assertFalse(new FIGFile(notZip).isValid());
        for (File bad : new File[] { missing, notZip }) {
            try {
                // The constructor refuses both bad files with IOException.
                new FIGFileReader(bad);
                fail("reader over " + bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void restoredReaderEqualsOriginalAndReplaysTheSame() throws Exception {
        File file = new File(tmp.getRoot(), "kept.fig");
        record(file, TZ_AAL_KZDC, FZ_UAL_KZNY);
        FIGFileContentFilter filter = noDelay();
        filter.setMessageTypes(new String[] { "FZ" });
        FIGFileReader reader = new FIGFileReader(file, filter);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(reader);
        out.close();
        FIGFileReader restored = (FIGFileReader) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The reader and its FZ filter survive serialization: the copy is equal and replays the
        // same single FZ line, and the original still replays it too.
        assertEquals(reader, restored);
        assertEquals(Collections.singletonList(FZ_UAL_KZNY), replay(restored));
        assertEquals(Collections.singletonList(FZ_UAL_KZNY), replay(reader));
    }
}
