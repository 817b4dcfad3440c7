package fig.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Version properties file kept inside the expansion directory and packed into the FIG archive
 * along with it.
 */
class FIGFileConfigFile {
    
    // CONSTANTS:
    static final String CONFIG_FILE = "__fig_file_config.txt";
    private static final String PROP_VERSION = "version";
    
    // Data members:
    private Properties configProps;
    private File configFile;
    
    FIGFileConfigFile(File expansionDir) throws IOException {
        this(expansionDir, false);
    }
    
    /**
     * An existing config file is loaded. A missing one is first created empty only when forceNew
     * is set; otherwise loading it throws FileNotFoundException.
     */
    FIGFileConfigFile(File expansionDir, boolean forceNew) throws IOException {
        
        // Make sure we get an appropriate dir to work off of:
        if (expansionDir == null || 
            !expansionDir.exists() || 
            !expansionDir.isDirectory()) {
            throw new IOException("Bad expansion directory: " + expansionDir);
        }
        
        // Dir is good, proceed from there...
        
        // Get a file handle on the config file:
        this.configFile = new File(expansionDir, CONFIG_FILE);
        
        if (this.configFile.exists()) {
            
            // We believe the config file exists, check up on it:
            if (this.configFile.isDirectory()) {
                throw new IOException("Bad config file: " + this.configFile);
            }
            
        } else if (forceNew) {
            
            // Create the new config file:
            this.configProps = new Properties();
            saveConfigProperties();
        }
        
        // Read in the values stored within the config file
        loadConfigProperties();
    }
    
    // Loads the properties into memory from disk
    private void loadConfigProperties() throws IOException {
        
        this.configProps = new Properties();
        FileInputStream fin = new FileInputStream(this.configFile);
        try {
            this.configProps.load(fin);
        } finally {
            fin.close();
        }
    }
    
    // Stores config properties to disk from memory
    private void saveConfigProperties() throws IOException {
        FileOutputStream fout = new FileOutputStream(this.configFile);
        try {
            this.configProps.store(fout, "FIGFile Configuration Properties File");
        } finally {
            fout.close();
        }
    }
    
    /**
     * Empty string when no version has been set.
     */
    String getVersion() {
        return this.configProps.getProperty(PROP_VERSION, "");
    }
    
    /**
     * Every call rewrites the whole file on disk immediately.
     */
    void setVersion(String version) throws IOException {
        
        // NOTE: storing a null string is equivalent to a setting
        // of version to the empty string
        if (version == null) {
            version = "";
        }
        
        this.configProps.setProperty(PROP_VERSION, version);
        
        // Save changes to disk:
        saveConfigProperties();
    }
    
}
