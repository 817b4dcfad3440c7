/*
 * Static zip helpers: one writes every file under a directory into an archive with names relative
 * to that directory, one extracts an archive into a directory and refuses entries whose paths lead
 * outside it, and one checks whether an archive holds a named entry. Every stream and archive
 * these methods open is closed in a finally block, except in zipContainsFile, where the archive is
 * closed only after the lookup returns normally.
 */
package fig.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * All sorts of stuff that doesn't really belong anywhere else.
 *
 */
class FIGFileUtils {

    // -------------------------------------------------------------------------
    // Zip the directory foo
    //     /foo/bar
    //     /foo/baz.txt
    //     /foo/mom/dad
    // into the zip file
    //     bar
    //     baz.txt
    //     mom/dad
    static void zipDirectory(File dir, String zipFile)
        throws IOException, FileNotFoundException
    {
        // Check that the directory exists and is a directory
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            // Refuses a null, missing or non-directory argument before the output file is created.
            throw new FileNotFoundException(
                "Expected the name of an existing directory");
        }

        // The stream is closed in the finally block below, even if adding files fails.
        ZipOutputStream out = new ZipOutputStream( new FileOutputStream(zipFile) );

        try {
            // The top directory's path is the prefix removed from every entry name.
            addFilesToZip(dir, out, dir.getPath());
        } finally {
            out.close();
        }
    }

    // -------------------------------------------------------------------------
    private static void addFilesToZip(File inputFile,
                                      ZipOutputStream out,
                                      String parentPath)
        throws IOException, FileNotFoundException
    {
        if (!inputFile.isDirectory()) {
            final int BUFFER_SIZE = 1024;
            byte[] data = new byte[BUFFER_SIZE];

            BufferedInputStream in
                = new BufferedInputStream( new FileInputStream(inputFile) );

            // Removes the prefix and its separator: for dir "/foo" and file "/foo/mom/dad", the
            // entry name is "mom/dad".
            String zipPath = inputFile.getPath().substring(parentPath.length() + 1);

            try {
                // Add ZIP entry to output stream.
                out.putNextEntry( new ZipEntry(zipPath) );

                // Transfer bytes from the file to the ZIP file
                int count;
                // read returns -1 only at end of file, so a 0-byte read just loops again.
                while ((count = in.read(data, 0, BUFFER_SIZE)) >= 0) {
                    out.write(data, 0, count);
                }
            } finally {
                in.close();
            }

            // Complete the entry
            out.closeEntry();
            // A file has no children, so the directory walk below is skipped.
            return;
        }

        // Make the recursive call
        File[] children = inputFile.listFiles();
        // listFiles can return null, for example on an I/O error, and then the directory adds
        // nothing; an empty directory adds no entry either.
        if (children != null) {
            for (int i=0; i<children.length; i++) {
                // The same prefix is passed down, so names stay relative to the top directory at
                // every depth.
                FIGFileUtils.addFilesToZip(children[i], out, parentPath);
            }
        }
    }

    // -------------------------------------------------------------------------
    static void unzipToDirectory(File zipFile, String outputDirPath)
        throws IOException, FileNotFoundException
    {
        // Open the archive
        ZipFile zip = new ZipFile(zipFile);

        // The archive is closed in the finally block even if extraction fails.
        try {
            final int BUFFER_SIZE = 1024;
            byte[] data = new byte[BUFFER_SIZE];

            File outputDir = new File(outputDirPath);
            // A missing directory is created; an existing path that is not a directory is
            // rejected.
            if (!outputDir.exists())
                outputDir.mkdirs();
            else if (!outputDir.isDirectory())
                throw new IOException("Specified directory is not valid");

            // Canonical paths resolve ".." and links, so each entry's real target can be compared
            // against this one.
            String outputDirCanonical = outputDir.getCanonicalPath();

            Enumeration entries = zip.entries();

            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                File entryFile = new File(outputDir, entry.getName());

                // Refuse entries that would be written outside the output directory
                String entryCanonical = entryFile.getCanonicalPath();
                // Example with output "/out": entry "a/b" resolves to "/out/a/b" and is accepted,
                // while "../x" resolves to "/x" and is rejected. Appending the separator keeps
                // "/out2/x" from passing as under "/out".
                if (!entryCanonical.equals(outputDirCanonical)
                    && !entryCanonical.startsWith(outputDirCanonical + File.separator))
                    throw new IOException("Zip entry is outside the target directory: "
                        + entry.getName());

                // Parent directories are created first, because entries may arrive before the
                // entries for their directories; the result of mkdirs is not checked.
                File parentDir = entryFile.getParentFile();
                parentDir.mkdirs();

                if (entry.isDirectory())
                    entryFile.mkdir();
                else {
                    // Both streams are closed in the finally block even if copying fails.
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out
                        = new BufferedOutputStream( new FileOutputStream(entryFile) );

                    int count;
                    try {
                        while ((count = in.read(data, 0, BUFFER_SIZE)) >= 0) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }

    // -------------------------------------------------------------------------
    static boolean zipContainsFile(File zipFile, String fileName)
        throws IOException
    {
        // A null name counts as contained, and a null archive as containing nothing.
        if (fileName == null) {
            // No file name given
            return true;
        }

        if (zipFile == null) {
            // No zip file given
            return false;
        }

        ZipFile zip = new ZipFile(zipFile);

        // Looks the entry up by its exact name inside the archive.
        ZipEntry ze = zip.getEntry(fileName);
        boolean hasEntry = true;
        if (ze == null)
            hasEntry = false;

        // Closed here only after a normal lookup.
        zip.close();
        return hasEntry;
    }

}
