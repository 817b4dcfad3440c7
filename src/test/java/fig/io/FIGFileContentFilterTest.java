/*
 * Checks FIGFileContentFilter both as a replay filter over a recorded FIG file and as the SQL
 * query it builds, along with its setters, its text form, equality and clone. Replays go through
 * FIGFileReader with no delay, so only which lines come back and their order are tested.
 */
package fig.io;

import static fig.io.FIGTestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FIGFileContentFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsOnlyTheMatchingMessages() throws Exception {
        File file = new File(tmp.getRoot(), "mixed.fig");
        // Three message types, three airlines and three facilities, plus one malformed line that
        // carries none of them.
        record(file, TZ_AAL_KZDC, FZ_UAL_KZNY, DZ_N_KZDC, TZ_UAL_KZBW, MALFORMED);

        FIGFileContentFilter filter = noDelay();
        filter.setAirlines(new String[] { "AAL", "UAL" });
        // Filtering on airlines drops both the N-registered DZ line and the malformed line.
        assertEquals(Arrays.asList(TZ_AAL_KZDC, FZ_UAL_KZNY, TZ_UAL_KZBW), replay(file, filter));

        filter = noDelay();
        filter.setMessageTypes(new String[] { "TZ", "DZ" });
        assertEquals(Arrays.asList(TZ_AAL_KZDC, DZ_N_KZDC, TZ_UAL_KZBW), replay(file, filter));
        filter.setAirlines(new String[] { "UAL" });
        // Conditions combine with AND: types TZ or DZ together with airline UAL leave only
        // TZ_UAL_KZBW.
        assertEquals(Arrays.asList(TZ_UAL_KZBW), replay(file, filter));

        filter = noDelay();
        filter.setFacilities(new String[] { "KZDC" });
        assertEquals(Arrays.asList(TZ_AAL_KZDC, DZ_N_KZDC), replay(file, filter));

        filter = noDelay();
        filter.setFilterBadMessages(true);
        // Only the malformed line goes, the one stored with sequence -1 that the query's seqnum
        // check excludes.
        assertEquals(Arrays.asList(TZ_AAL_KZDC, FZ_UAL_KZNY, DZ_N_KZDC, TZ_UAL_KZBW),
                     replay(file, filter));
    }

    /**
     * Each call opens a new reader, so one filter can be replayed again after its conditions
     * change.
     */
    private static List<String> replay(File file, FIGFileContentFilter filter) throws Exception {
        return FIGTestFiles.replay(new FIGFileReader(file, filter));
    }

    @Test
    public void buildsTheQueryWithJoinOnlyForMessageColumns() {
        FIGFileContentFilter filter = new FIGFileContentFilter();
        // With no conditions there is no WHERE clause and no join, only every feed row ordered by
        // timestamp.
        assertEquals("SELECT feed.fts,feed.msg FROM feed ORDER BY feed.fts", filter.getQuery());

        // The quote in O'HR is doubled inside the SQL literal; each condition becomes its own
        // parenthesised group joined by AND, and neither of these needs the message table.
        filter.setFacilities(new String[] { "KZDC", "O'HR" });
        filter.setFilterBadMessages(true);
        assertEquals("SELECT feed.fts,feed.msg FROM feed"
                     + " WHERE (feed.fclty = 'KZDC' OR feed.fclty = 'O''HR')"
                     + " AND (feed.seqnum <> -1) ORDER BY feed.fts", filter.getQuery());

        filter.resetFilteringConditions();
        filter.setMessageTypes(new String[] { "TZ" });
        // A message type is a message-table column, so only now does the query add the INNER JOIN
        // on fts.
        assertEquals("SELECT feed.fts,feed.msg FROM feed"
                     + " INNER JOIN message ON feed.fts = message.fts"
                     + " WHERE (message.mtype = 'TZ') ORDER BY feed.fts", filter.getQuery());
    }

    @Test
    public void settersClampDelaysAndSortDistinctValues() {
        FIGFileContentFilter filter = new FIGFileContentFilter();
        filter.setConstantDelay(-5);
        filter.setDelayScalar(-2);
        filter.setAirlines(new String[] { "UAL", null, "AAL", "UAL" });
        // A negative constant delay becomes -1 and a negative scalar becomes 0.0, while airlines
        // lose nulls and duplicates and come back sorted.
        assertEquals(-1, filter.getConstantDelay());
        assertEquals(0.0, filter.getDelayScalar(), 0.0);
        assertArrayEquals(new String[] { "AAL", "UAL" }, filter.getAirlines());
    }

    @Test
    public void describesItself() {
        FIGFileContentFilter filter = new FIGFileContentFilter();
        assertEquals("No Filter", filter.toString());
        filter.setDelayScalar(0);
        filter.setMessageTypes(new String[] { "TZ", "AZ" });
        // Types are listed sorted, AZ before TZ, whatever order they were set in.
        assertEquals("No Delay; Allowable Message Types: AZ, TZ", filter.toString());

        filter.resetFilteringConditions();
        filter.setDelayScalar(2);
        filter.setConstantDelay(100);
        filter.setFilterBadMessages(true);
        filter.setAirlines(new String[] { "AAL" });
        filter.setFacilities(new String[] { "KZDC" });
        // Parts appear in a fixed order joined by "; ", each list joined by ", ".
        assertEquals("Scale delay by: 2.0; Constant delay: 100 ms;"
                     + " Filter Badly Formatted Messages; Allowable Airlines: AAL;"
                     + " Allowable Facilities: KZDC", filter.toString());

        // Resetting the clone leaves the original unequal to it, so the clone holds its own
        // conditions; once reset it equals a new filter.
        FIGFileContentFilter copy = (FIGFileContentFilter) filter.clone();
        assertEquals(filter, copy);
        assertEquals(filter.hashCode(), copy.hashCode());
        copy.resetFilteringConditions();
        assertNotEquals(filter, copy);
        assertEquals(new FIGFileContentFilter(), copy);
    }
}
