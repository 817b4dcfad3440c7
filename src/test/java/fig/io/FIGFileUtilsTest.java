/*
 * Checks that FIGFileUtils.unzipToDirectory refuses an archive entry whose path leads out of the
 * target folder.
 */
package fig.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FIGFileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesAnEntryOutsideTheFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.fig");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The name ../escaped.txt resolves to the temporary root, one level above the out folder.
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write("x".getBytes());
        out.closeEntry();
        out.close();

        File dir = new File(tmp.getRoot(), "out");
        try {
            FIGFileUtils.unzipToDirectory(zip, dir.getPath());
            fail("unzipped an entry outside the folder");
        } catch (IOException expected) {
        }
        // The refusal must come before anything is written, so no escaped.txt appears beside out.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
