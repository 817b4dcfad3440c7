package fig.io;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is the main API for dealing with <code>FIG</code> files.
 *
 * <p>
 * A FIG file is a zip archive on disk that holds an embedded database of
 * ASDI flight message data together with a configuration properties file.
 * While open, the archive is expanded into a sibling directory, which is
 * zipped back up and removed when the file is closed.
 * </p>
 *
 * <p>
 * The database contains two tables: a feed table, holding the entire
 * message texts together with their frame metadata (sequence number,
 * ETMS timestamp and facility), and a message table, holding the message
 * type and airline keyed by the same timestamp.
 * </p>
 *
 * <p>
 * Both read-only and read-write modes are supported.
 * </p>
 */
public class FIGFile implements Serializable {
    
    // Constants to ensure serialization compatibility, etc.
    static final long serialVersionUID = 81178L;
    
    // CONSTANTS:
    private static final String CURRENT_VERSION = "1.0";
    public static final String FIG_EXTENSION = "fig";
    private static final String JDBC_DRIVER = "com.quadcap.jdbc.JdbcDriver";
    private static final String JDBC_URL_PREFIX = "jdbc:qed:";
    private static final String EXPANSION_DIR_SUFFIX = "__fig_file_dir";
    /**
     * Only READ_WRITE_MODE opens for writing; open treats any other value as read-only.
     */
    static final int READ_ONLY_MODE  = 0;
    static final int READ_WRITE_MODE = 1;
    
    // Table/column constants:
    static final String FEED_TABLE                     = "feed";
    /**
     * Feed and message tables use the same key column name and type, so rows in the two tables can
     * be matched by FIG timestamp.
     */
    static final String FEED_TABLE_FIG_TSTAMP          = "fts";
    static final String FEED_TABLE_FIG_TSTAMP__TYPE    = 
                                                "timestamp(32)";
    static final String FEED_TABLE_SEQUENCE_NUMBER     = "seqnum";
    static final String FEED_TABLE_SEQUENCE_NUMBER__TYPE    = 
                                                "int";
    static final String FEED_TABLE_ETMS_TSTAMP         = "ets";
    static final String FEED_TABLE_ETMS_TSTAMP__TYPE   = 
                                                "timestamp(32)";
    static final String FEED_TABLE_FACILITY            = "fclty";
    /**
     * Four characters, matching the facility slice of a message frame.
     */
    static final String FEED_TABLE_FACILITY__TYPE      = 
                                                "char(4)";
    static final String FEED_TABLE_MESSAGE             = "msg";
    static final String FEED_TABLE_MESSAGE__TYPE       = 
                                                "varchar(0)";
    static final String MESSAGE_TABLE                  = "message";
    static final String MESSAGE_TABLE_FIG_TSTAMP       = "fts";
    static final String MESSAGE_TABLE_FIG_TSTAMP__TYPE = 
                                                "timestamp(32)";
    static final String MESSAGE_TABLE_MESSAGE_TYPE     = "mtype";
    /**
     * Two characters, the length of a message type code.
     */
    static final String MESSAGE_TABLE_MESSAGE_TYPE__TYPE = 
                                                "char(2)";
    static final String MESSAGE_TABLE_AIRLINE          = "aline";
    /**
     * Three characters, the length of the code getAirline returns.
     */
    static final String MESSAGE_TABLE_AIRLINE__TYPE    = 
                                                "char(3)";
    
    // Data members:
    private File figFile; // points to .fig file
    /**
     * Only the file path is serialized; initObj rebuilds or resets these after deserialization.
     */
    private transient FIGFileConfigFile configFile;
    private transient File expansionDir;
    private transient Connection conn;
    
    /**
     * Construct a <code>FIGFile</code> instance specifying the name of the
     * file.
     * 
     * @param pathName the name of the file on disk to use with this
     *        <code>FIGFile</code> instance
     * @exception NullPointerException if <code>pathName</code> is null
     */
    public FIGFile(String pathName) throws NullPointerException {
        this(new File(pathName));
    }
    
    /**
     * Construct a <code>FIGFile</code> instance specifying the file.
     * 
     * @param filePathName the file on disk to use with this
     *        <code>FIGFile</code> instance
     * @exception NullPointerException if <code>filePathName</code> is null
     */
    public FIGFile(File filePathName) throws NullPointerException {
        initObj(filePathName);
    }
    
    /**
     * Shared by both constructors and readObject. Derives the expansion directory, e.g.
     * "data/x.fig" gives "data/x.fig__fig_file_dir", and leaves the instance closed with no
     * connection.
     */
    private void initObj(File filePathName) 
        throws NullPointerException {
        
        if (filePathName == null) {
            throw new NullPointerException("Specified FIG file is null");
        }
        
        this.figFile = filePathName;
        this.conn = null;
        this.expansionDir = 
            new File(filePathName.getPath() + EXPANSION_DIR_SUFFIX);
        this.configFile = null;
    }
    
    // Serialization methods:
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        
        in.defaultReadObject();
        
        // A deserialized instance always starts closed, even if the serialized one was open.
        initObj(this.figFile);
    }
    
    /**
     * Returns the file this <code>FIGFile</code> instance wraps.
     * 
     * @return a copy of the file reference
     */
    public File getFile() {
        // Returns a fresh File with the same path.
        return new File(this.figFile.getPath());
    }
    
    /**
     * Tells if the underlying FIG file exists.
     */
    public boolean exists() {
        return this.figFile.exists();
    }
    
    /**
     * Tells if the underlying file handle for this
     * <code>FIGFile</code> instance points to a valid FIG file,
     * i.e. an archive containing the config file.
     */
    public boolean isValid() {
        
        boolean rslt = true;
        
        try {
            // Valid means the file reads as a zip with the config file inside. Any exception, such
            // as a missing or non-zip file, yields false instead of propagating.
            rslt = (rslt && FIGFileUtils.zipContainsFile(this.figFile, 
                FIGFileConfigFile.CONFIG_FILE));
        } catch (Exception e) {
            rslt = false;
        }
        
        return rslt;
    }
    
    // Tells if files can be expanded (relatively simple check)
    private boolean canExpand() {
        // If file or dir with expansionDir name already exists, no
        return (! this.expansionDir.exists());
    }
    
    /**
     * Null until open succeeds, and null again after close.
     */
    Connection getConnection() {
        return this.conn;
    }
    
    /**
     * Creates a new FIG file when none exists on disk, otherwise expands the existing one. Either
     * way the database lives in the expansion directory until close. Failures come back as
     * IOException.
     */
    Connection open(int mode) throws IOException {
        
        // First, get the appropriate mode string for the JDBC URL:
        String modeStr = "r";
        if (mode == READ_WRITE_MODE) {
            modeStr = "rw";
        }
        
        // Instantiate the JDBC driver:
        try {
            // Loading the class registers the driver with DriverManager, which must happen before
            // getConnection.
            Class.forName(JDBC_DRIVER);
        } catch (ClassNotFoundException cnfe) {
            throw new IOException("Could not initialize database: " + cnfe);
        }
        
        // Get database connection
        if (! exists()) {
            this.conn = createNewFile(modeStr);
        } else {
            this.conn = expandFile(modeStr);
        }
        return this.conn;
    }
    
    void close() throws IOException {
        
        // A failing close is ignored so that the directory is still zipped and removed below.
        try {
            
            // Close database connection
            if (this.conn != null) {
                this.conn.close();
            }
            
        } catch (SQLException sqle) {
            // intentional fallthrough
        }
        
        this.conn = null;
        
        // Zip up the database, delete the directory contents
        // (NOTE: on a per-file basis, not touching sub-dirs..;)
        if (this.expansionDir.exists() && this.expansionDir.isDirectory()) {
            // Rewrites the archive at the .fig path from the expanded directory, in read-only
            // sessions too; this must come before the deletions.
            FIGFileUtils.zipDirectory(this.expansionDir, this.figFile.getPath());
            
            // Delete all files in the expansion directory:
            File[] dirFiles = this.expansionDir.listFiles();
            // Subdirectories are left in place. File.delete returns false on a non-empty
            // directory, so the directory then remains, and the next open fails the canExpand
            // check.
            if (dirFiles != null) {
                for (int i = 0; i < dirFiles.length; i++) {
                    dirFiles[i].delete();
                }
            }
            
            // Delete the directory itself:
            this.expansionDir.delete();
        }
    }
    
    /**
     * Builds the database first and the config file second, because FIGFileConfigFile requires the
     * expansion directory to exist already.
     */
    private Connection createNewFile(String modeStr) throws IOException {
        
        // NOTE:  does not clean up properly if failure is partial.
        
        // First, ensure file can be created (shouldn't throw NPE as
        // we're dealing with instance data).
        if (! canExpand()) {
            throw new IOException("Cannot create file--directory " + 
                                  this.expansionDir.getPath() +
                                  " is in the way");
        }
        
        Connection conn = null;
        
        // Get a Connection to the underlying database using
        // above JDBC driver, then create necessary database tables
        try {
            // create=true asks the driver to build a fresh database in the expansion directory.
            String figJDBCURL = JDBC_URL_PREFIX + this.expansionDir.getPath() + 
                ";create=true" + ";mode=" + modeStr;
            conn = DriverManager.getConnection(figJDBCURL);
            
            // We've got a Connection, now we can build the database tables:
            Statement tempCreateStmt = conn.createStatement();
            createFeedTable(tempCreateStmt);
            createMessageTable(tempCreateStmt);
            tempCreateStmt.close();
            
        } catch (Exception e) {
            throw new IOException("Could not create file due to " + 
                                  "unexpected databse error: " + e);
        }
        
        // Create and initialize the config file:
        try {
            // forceNew writes an empty config file before loading it, so the version can then be
            // set and saved.
            this.configFile = new FIGFileConfigFile(this.expansionDir, true);
            this.configFile.setVersion(FIGFile.CURRENT_VERSION);
        } catch (Exception e) {
            throw new IOException("Could not create config file due to " +
                                  "unexpected error: " + e);
        }
        
        return conn;
    }
    
    /**
     * fts is the primary key, so each feed row needs a distinct FIG timestamp; the message text
     * may not be null.
     */
    private void createFeedTable(Statement createStmt) throws SQLException {
        String createQuery = 
            "CREATE TABLE " + FEED_TABLE + " " + "(" +
            FEED_TABLE_FIG_TSTAMP + " " + 
            FEED_TABLE_FIG_TSTAMP__TYPE + " " + "NOT NULL PRIMARY KEY" + "," + 
            FEED_TABLE_SEQUENCE_NUMBER + " " + 
            FEED_TABLE_SEQUENCE_NUMBER__TYPE + "," + 
            FEED_TABLE_ETMS_TSTAMP + " " + 
            FEED_TABLE_ETMS_TSTAMP__TYPE + "," + 
            FEED_TABLE_FACILITY + " " + 
            FEED_TABLE_FACILITY__TYPE + "," + 
            FEED_TABLE_MESSAGE + " " + 
            FEED_TABLE_MESSAGE__TYPE + " " + "NOT NULL" + 
            ")";
        
        createStmt.executeUpdate(createQuery);
    }
    
    private void createMessageTable(Statement createStmt) throws SQLException {
        String createQuery = 
            "CREATE TABLE " + MESSAGE_TABLE + " " + "(" +
            MESSAGE_TABLE_FIG_TSTAMP + " " + 
            MESSAGE_TABLE_FIG_TSTAMP__TYPE + " " +
            "NOT NULL PRIMARY KEY" + "," + 
            MESSAGE_TABLE_MESSAGE_TYPE + " " + 
            MESSAGE_TABLE_MESSAGE_TYPE__TYPE + "," + 
            MESSAGE_TABLE_AIRLINE + " " + 
            MESSAGE_TABLE_AIRLINE__TYPE +
            ")";
        
        createStmt.executeUpdate(createQuery);
    }
    
    /**
     * Refuses to unzip over an existing directory, so leftover files never mix with the archive's
     * contents.
     */
    private Connection expandFile(String modeStr) throws IOException {
        
        Connection conn = null;
        
        // First, ensure file to be read exists and is valid.
        if (! exists() || ! isValid()) {
            throw new IOException("Not a valid FIG file");
        }
        
        // Second, ensure file can be created (shouldn't throw NPE as
        // we're dealing with instance data).
        if (! canExpand()) {
            throw new IOException("Cannot create file--directory " + 
                                  this.expansionDir.getPath() +
                                  " is in the way");
        }
        
        // Finally, obtain a connection to the database files by expanding the
        // .fig file to a sibling directory to it named in
        // a derivative fashion:
        try {
            
            // Unzip the database files into the expansion directory:
            FIGFileUtils.unzipToDirectory(this.figFile, this.expansionDir.getPath());
            
            // Get a Connection to the underlying database using
            // above JDBC driver
            String figJDBCURL = JDBC_URL_PREFIX + this.expansionDir.getPath() + 
                ";mode=" + modeStr;
            conn = DriverManager.getConnection(figJDBCURL);
            
        } catch (Exception e) {
            throw new IOException("Could not expand file due to " +
                "unexpected error: " + e);
        }
        
        // Open the config file:
        try {
            // Without forceNew this loads the config file from the archive; isValid above already
            // required it to be present.
            this.configFile = new FIGFileConfigFile(this.expansionDir);
        } catch (Exception e) {
            throw new IOException("Could not create config file due to " +
                                  "unexpected error: " + e);
        }
        
        return conn;
    }
    
    /**
     * Returns the hash code of this <code>FIGFile</code> instance.
     * This is an implementation dependent quantity and is intended to be
     * used for instance identification purposes only--in particular, this
     * value should not be considered by client code to be bound-by-contract
     * to always produce the same value regardless of when and where it's
     * computed.
     */
    public int hashCode() {
        // Based only on the path, matching equals. File equality is by pathname, so two different
        // paths to the same file are unequal.
        int rslt = 1;
        
        if (this.figFile != null) {
            rslt = this.figFile.hashCode();
        }
        
        return rslt;
    }
    
    /**
     * Tells if two <code>FIGFile</code> instances are identical.
     */
    public boolean equals(Object obj) {
        
        // Check for any reason to believe that objects aren't equal
        if (! (obj instanceof FIGFile) ) {
            return false;
        }
        FIGFile castObj = (FIGFile)obj;
        
        // Check for detailed equality as well:
        boolean rslt = true;
        
        try {
            rslt = (rslt && this.figFile.equals(castObj.figFile));
        } catch (Exception e) {
            rslt = false;
        }
        
        return rslt;
    }
    
    /**
     * Converts this <code>FIGFile</code> instance to a string suitable
     * for output in a readable format.
     */
    public String toString() {
        String rslt = "";
        if (this.figFile != null) {
            rslt = this.figFile.toString();
        }
        return rslt;
    }
    
}
