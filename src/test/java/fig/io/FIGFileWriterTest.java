/*
 * Checks FIGFileWriter: each newline-terminated message is stored once and in order, a later
 * writer appends to an existing file, the parsed feed and message columns get filled in, and with
 * a message limit it rolls over into timestamped files. Results are read back through
 * FIGFileReader and, for the columns, by SQL on the opened FIGFile.
 */
package fig.io;

import static fig.io.FIGTestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FIGFileWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsEachCompleteMessageOnceInOrderAndAppends() throws Exception {
        File file = new File(tmp.getRoot(), "feed.fig");
        FIGFileWriter writer = new FIGFileWriter(file.getPath());
        // The first message arrives split across two writes, and the text after the last newline
        // is never terminated, so it must not be stored.
        writer.write(TZ_AAL_KZDC.substring(0, 20));
        writer.write(TZ_AAL_KZDC.substring(20) + "\n" + MALFORMED + "\n" + DZ_N_KZDC + "\nunfinished");
        writer.close();
        // After close, a write must throw IOException.
        try {
            writer.write("more\n");
            fail("write after close");
        } catch (IOException expected) {
        }
        // No working folder named after the file plus __fig_file_dir is left behind once the
        // writer is closed.
        assertFalse(new File(tmp.getRoot(), "feed.fig__fig_file_dir").exists());

        // Recording into the existing file appends TZ_UAL_KZBW after the three stored messages.
        record(file, TZ_UAL_KZBW);

        assertEquals(Arrays.asList(TZ_AAL_KZDC, MALFORMED, DZ_N_KZDC, TZ_UAL_KZBW),
                     replay(new FIGFileReader(file, noDelay())));

        // The parsed columns, as the filters see them
        FIGFile figFile = new FIGFile(file);
        Connection conn = figFile.open(FIGFile.READ_ONLY_MODE);
        // The inner join still returns the malformed line, so it has a message row too, with null
        // type and airline, while its feed sequence is -1; the DZ airline keeps its padding as "N
        // ".
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT feed.seqnum, feed.fclty, message.mtype, message.aline FROM feed"
            + " INNER JOIN message ON feed.fts = message.fts ORDER BY feed.fts");
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                     + rs.getString(4));
        }
        figFile.close();
        assertEquals(Arrays.asList("255 KZDC TZ AAL", "-1 null null null", "257 KZDC DZ N  ",
                                   "258 KZBW TZ UAL"), rows);
    }

    @Test
    public void splitsByMessageLimitIntoTimestampedFiles() throws Exception {
        File file = new File(tmp.getRoot(), "split.fig");
        String[] messages = { TZ_AAL_KZDC, FZ_UAL_KZNY, DZ_N_KZDC, TZ_UAL_KZBW, MALFORMED };
        // A limit of 2 messages per file, so five messages need at least two rollover files beside
        // the named one.
        FIGFileWriter writer = new FIGFileWriter(file, 2);
        for (String message : messages) {
            writer.write(message + "\n");
        }
        writer.close();

        String[] rollovers = tmp.getRoot().list(
            (dir, name) -> name.startsWith("split__"));
        Arrays.sort(rollovers);
        assertTrue(rollovers.length >= 2);
        List<File> files = new ArrayList<File>();
        files.add(file);
        for (String name : rollovers) {
            // Rollover names carry the limit in parentheses, then a timestamp of a four-digit
            // year, five two-digit fields and three digits.
            assertTrue(name, name.matches(
                "split__\\(2\\)__\\d{4}(_\\d\\d){5}_\\d{3}\\.fig"));
            files.add(new File(tmp.getRoot(), name));
        }
        for (File part : files) {
            assertTrue(part.getName(), replay(new FIGFileReader(part, noDelay())).size() <= 2);
        }
        // Each part holds at most two messages, and the named file followed by the rollovers
        // sorted by name gives back all five in their written order.
        assertEquals(Arrays.asList(messages),
                     replay(new FIGFileReader(files.toArray(new File[0]), noDelay())));
    }
}
