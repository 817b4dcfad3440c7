/*
 * Presents a list of FIG files as one character stream, reading each file through a
 * PhysicalFIGFileReader built with the shared content filter and moving to the next file when the
 * current one returns -1. Opening is lazy: the first ready or read calls reset, which opens the
 * first file, and reset can later restart from the first file. Only the file list and the filter
 * are serialized; the reading state is transient and rebuilt after deserialization, which checks
 * the files again. Equality and hashing depend on the files and the filter, and ordering compares
 * toString text.
 */
package fig.io;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class's role is to be a facade in front of the physical file readers.
 * It can be reset and reused.
 *
 */
public class FIGFileReader
    extends Reader
    implements Serializable , Comparable
{
    // -------------------------------------------------------------------------
    static final long serialVersionUID = 123321L;

    // -------------------------------------------------------------------------
    // Instance Variables
    private FIGFile[] figFiles;

    // The physicalFigFileReader is transient, i.e. it is not serialized
    private transient PhysicalFIGFileReader physicalFigFileReader;
    /**
     * Index of the next file to open: -1 while nothing is open, k+1 once file k is open, and equal
     * to the file count while the last file is open.
     */
    private transient int nextFigFileIndex;

    /**
     * Passed to every physical reader, so all files are filtered alike.
     */
    private FIGFileContentFilter contentFilter;

    /**
     * False until the first reset or close; checkInitialization opens the files only while it is
     * false, so a closed reader is not reopened by a later read.
     */
    private transient boolean hasBeenOpened;

    // -------------------------------------------------------------------------
    public FIGFileReader(String figFileName) throws IOException
    {
        // Each convenience constructor wraps its arguments into arrays and delegates; a null
        // filter becomes a default filter in initObj.
        this( new String[]{ figFileName }, null );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(String[] figFileNames) throws IOException
    {
        this( figFileNames, null );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(String figFileName, FIGFileContentFilter filter)
        throws IOException
    {
        this( new String[]{ figFileName }, filter );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(String[] figFileNames, FIGFileContentFilter filter)
        throws IOException
    {
        // Rejects a missing or empty list before any FIGFile is built.
        if (figFileNames == null || figFileNames.length == 0)
            throw new IOException("Did not specify FIG files");

        FIGFile[] figFiles = new FIGFile[figFileNames.length];
        // Each name is wrapped here; initObj then checks that every file exists and is valid.
        for (int i=0; i<figFileNames.length; i++)
            figFiles[i] = new FIGFile(figFileNames[i]);

        this.initObj(figFiles, filter);
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(File file)
        throws IOException
    {
        this( new File[]{ file }, null );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(File[] files)
        throws IOException
    {
        this( files, null );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(File file, FIGFileContentFilter filter)
        throws IOException
    {
        this( new File[]{ file }, filter );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(File[] files, FIGFileContentFilter filter)
        throws IOException
    {
        if (files == null || files.length == 0)
            throw new IOException("Did not specify FIG files");

        FIGFile[] figFiles = new FIGFile[files.length];
        for (int i=0; i<files.length; i++)
            figFiles[i] = new FIGFile(files[i]);

        this.initObj(figFiles, filter);
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(FIGFile figFile)
        throws IOException
    {
        this( new FIGFile[]{ figFile }, null );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(FIGFile[] figFile)
        throws IOException
    {
        this( figFile, null );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(FIGFile figFile, FIGFileContentFilter filter)
        throws IOException
    {
        this( new FIGFile[]{ figFile }, filter );
    }

    // -------------------------------------------------------------------------
    public FIGFileReader(FIGFile[] figFile, FIGFileContentFilter filter)
        throws IOException
    {
        // No null check of its own; initObj rejects a null or empty array.
        this.initObj(figFile, filter);
    }

    // -------------------------------------------------------------------------
    private void initObj(FIGFile[] figFiles, FIGFileContentFilter filter)
        throws IOException
    {
        if (figFiles == null || figFiles.length == 0)
            throw new IOException("Did not specify FIG files");

        // Each file must exist and be valid or construction fails with an IOException naming it; a
        // null element throws a NullPointerException here.
        for (int i=0; i<figFiles.length; i++)
            if (!figFiles[i].exists() || !figFiles[i].isValid())
                throw new IOException(
                    "The file "
                    + figFiles[i].toString()
                    + " either does not exist or is invalid");

        this.figFiles = figFiles;

        // Without a filter, a default one is used, which adds no conditions.
        if (filter == null)
            this.contentFilter = new FIGFileContentFilter();
        else
            this.contentFilter = filter;

        // The actual readers that do most of the work
        this.physicalFigFileReader = null;
        // -1 marks that no file has been opened yet.
        this.nextFigFileIndex = -1;

        this.hasBeenOpened = false;
    }

    // -------------------------------------------------------------------------
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.defaultWriteObject();
    }

    // -------------------------------------------------------------------------
    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
        // defaultReadObject restores the files and the filter; initObj then checks the files again
        // and clears the transient state, so deserializing fails with an IOException if a file no
        // longer exists or is invalid.
        ois.defaultReadObject();
        this.initObj(this.figFiles, this.contentFilter);
    }

    // -------------------------------------------------------------------------
    public void close() throws IOException
    {
        // Setting hasBeenOpened stops a later read from reopening lazily; it throws from
        // checkInitialization until reset is called.
        this.hasBeenOpened = true;
        this.nextFigFileIndex = -1;
        if (this.physicalFigFileReader != null)
            this.physicalFigFileReader.close();
        this.physicalFigFileReader = null;
    }

    // -------------------------------------------------------------------------
    public void reset() throws IOException
    {
        // Closes any open file, then opens the first one, leaving nextFigFileIndex at 1.
        this.close();
        this.hasBeenOpened = true;
        this.nextFigFileIndex = 0;
        this.openNextFigFile();
    }

    // -------------------------------------------------------------------------
    public boolean markSupported()
    {
        // No marks, so reset always restarts from the first file instead of returning to a mark.
        return false;
    }

    // -------------------------------------------------------------------------
    public boolean ready() throws IOException
    {
        this.checkInitialization();
        // Reports only on the file that is currently open.
        return this.physicalFigFileReader.ready();
    }

    // -------------------------------------------------------------------------
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        this.checkInitialization();

        // At the end of the current file, the following ones are opened and read within the same
        // call until one yields characters. After the last file the exhausted reader is kept,
        // so -1 keeps being returned.
        int c = this.physicalFigFileReader.read(cbuf, off, len);

        // Example with three files where the first two are empty: file 0 returns -1, so file 1 is
        // opened (index 2) and also returns -1, then file 2 is opened (index 3). Its result is
        // returned, and if it is -1 the loop stops because 3 equals the file count.
        while (c == -1 && this.nextFigFileIndex < this.figFiles.length) {
            this.openNextFigFile();
            c = this.physicalFigFileReader.read(cbuf, off, len);
        }

        return c;
    }

    // -------------------------------------------------------------------------
    private void checkInitialization() throws IOException {
        // The first use of a reader that is neither opened nor closed opens it through reset.
        if (!this.hasBeenOpened)
            this.reset();
        if (this.physicalFigFileReader == null)
            throw new IOException("Reader has not been initialized properly "
                + "or has already been closed");
    }

    // -------------------------------------------------------------------------
    private void openNextFigFile() throws IOException {
        // When every file has been opened, the current reader is kept, so a read at the end keeps
        // returning -1.
        if (this.nextFigFileIndex < this.figFiles.length) {
            if (this.physicalFigFileReader != null)
                this.physicalFigFileReader.close();
            // Cleared first, so a next file that fails to open leaves this reader closed.
            this.physicalFigFileReader = null;

            this.physicalFigFileReader
                = new PhysicalFIGFileReader(
                    this.figFiles[nextFigFileIndex],
                    this.contentFilter);

            // Advanced only after the reader was built; if construction throws, the index stays
            // put and later calls fail in checkInitialization.
            this.nextFigFileIndex++;
        }
        // else leave it open
    }

    // -------------------------------------------------------------------------
    public FIGFile[] getFiles()
    {
        // A new array holding the same FIGFile objects.
        return this.figFiles.clone();
    }

    // -------------------------------------------------------------------------
    public FIGFileContentFilter getContentFilter()
    {
        // A copy, so changing it does not affect this reader.
        return(FIGFileContentFilter)this.contentFilter.clone();
    }

    // -------------------------------------------------------------------------
    public int hashCode()
    {
        // Sums the file hashes without regard to order; equals compares in order, so equal readers
        // still get equal hashes.
        int code = 1;
        if (this.figFiles != null)
            for (int i=0; i<this.figFiles.length; i++)
                code += this.figFiles[i].hashCode();
        if (this.contentFilter != null)
            code += 11 * this.contentFilter.hashCode();
        return code;
    }

    // -------------------------------------------------------------------------
    public boolean equals(Object o)
    {
        if (!(o instanceof FIGFileReader))
            return false;

        FIGFileReader fr = (FIGFileReader)o;
        boolean result = true;
        // Any exception during comparison, such as from a null content filter, is treated as
        // unequal.
        try {
            result = result && Arrays.equals(this.figFiles, fr.figFiles);
            result = result && this.contentFilter.equals(fr.contentFilter);
        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }

    // -------------------------------------------------------------------------
    public String toString()
    {
        StringBuffer buf;
        // Plural prefix only for more than one file; with a default filter the text ends in "
        // {FILTER: No Filter}".
        if (this.figFiles.length > 1)
            buf = new StringBuffer("FIGFILES: ");
        else
            buf = new StringBuffer("FIGFILE: ");
        if (this.figFiles.length > 0) {
            buf.append(this.figFiles[0].toString());
            for (int i=1; i<this.figFiles.length; i++)
                buf.append(", " + this.figFiles[i].toString());
        }
        buf.append("  {FILTER: " + this.contentFilter.toString() + "}");
        return buf.toString();
    }

    // -------------------------------------------------------------------------
    public int compareTo(Object o)
    {
        // A null argument sorts before this reader; any other object is compared by its toString
        // text, so objects of other types can be compared too.
        if (o == null)
            return 1;
        return this.toString().compareTo(o.toString());
    }

}
