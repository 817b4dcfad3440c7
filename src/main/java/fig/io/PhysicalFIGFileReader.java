package fig.io;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 *  PhysicalFIGFileReader facilitates reading from a physical FIG file.
 *
 */
class PhysicalFIGFileReader extends Reader {

  /**
   * Instance Fields
   */
  private FIGFile figFile;
  private FIGFileContentFilter contentFilter;
  private Connection conn;
  /**
   * The first ready or read calls reset. Close also sets this flag, so later calls throw instead
   * of reopening.
   */
  private boolean hasBeenOpened;

  private Statement stat;
  private ResultSet rs;

  private StringBuffer charBuffer;
  private String nextMessage;
  /**
   * Milliseconds that must pass after lastTransmissionTime before the next message is released.
   */
  private long delay;
  private double delayScalar;
  /**
   * When set, delay is no longer recomputed from the gap between feed timestamps.
   */
  private boolean useConstantDelay;
  private long lastTransmissionTime;
  private boolean endOfStream;


  /**
   * Constructor that takes a FIGFile and a FIGFileContentFilter
   *
   * @param  figFile       the Figfile to read
   * @param  contentFilter the filter (query) on the data; a default filter is
   *      used if null
   * @exception IOException if figFile is null, does not exist or is invalid
   */
  PhysicalFIGFileReader(FIGFile figFile, FIGFileContentFilter contentFilter)
          throws IOException {
    if (figFile == null) {
      throw new IOException("Specified FIG file is null");
    }
    if (!figFile.exists()) {
      throw new IOException("The specified file either does not exist or is invalid");
    }
    if (!figFile.isValid()) {
      throw new IOException("The specified file either does not exist or is invalid");
    }

    this.figFile = figFile;
    if (contentFilter == null) {
      this.contentFilter = new FIGFileContentFilter();
    }
    else {
      this.contentFilter = contentFilter;
    }
    this.conn = null;
    this.hasBeenOpened = false;
    this.stat = null;
    this.rs = null;
    this.charBuffer = null;
    this.nextMessage = null;
    this.delay = 0;
    this.delayScalar = 1.0;
    this.useConstantDelay = false;
    this.lastTransmissionTime = 0;
    this.endOfStream = false;
  }


  /*
   *  Implementation of Reader's methods
   */


  /**
   *  Closes the stream and releases any system resources associated with it. Once
   *  the stream has been closed, further read() or ready() invocations will
   *  throw an IOException.
   *
   * @exception IOException If an I/O error occurs
   */
  public void close()
          throws IOException {
    try {
      if (rs != null) {
        rs.close();
      }
    } catch (SQLException se) {}
    rs = null;
    try {
      if (stat != null) {
        stat.close();
      }
    } catch (SQLException se) {}
    stat = null;
    conn = null;
    hasBeenOpened = true;
    charBuffer = null;
    nextMessage = null;
    delay = 0;
    delayScalar = 1.0;
    useConstantDelay = false;
    lastTransmissionTime = 0;
    endOfStream = true;

    // The file is closed only after the result set and statement have been released.
    figFile.close();
  }


  /**
   *  Resets the stream. This method closes the stream, reopens the file at its
   *  very beginning and re-executes the specified query.
   *
   * @exception IOException If an I/O error occurs
   */
  public void reset()
          throws IOException {
    // Closing first lets reset be called from any state and always restart at the first row.
    close();
    hasBeenOpened = true;

    // Open the file for reading
    conn = figFile.open(FIGFile.READ_ONLY_MODE);
    if (conn != null && contentFilter != null) {
      try {
        // Build and execute the query
        String query = contentFilter.getQuery();
        stat = conn.createStatement();
        rs = stat.executeQuery(query);

        // Initialize the charBuffer
        charBuffer = new StringBuffer();

        // Initialize other variables
        nextMessage = null;
        delay = 0;
        delayScalar = contentFilter.getDelayScalar();
        useConstantDelay = false;
        lastTransmissionTime = System.currentTimeMillis();
        // A scalar of 0 gives a constant delay of 0, so messages are paced only by the clock tick.
        if (delayScalar == 0) {
          useConstantDelay = true;
        }
        else if (contentFilter.getConstantDelay() >= 0) {
          // The constant delay is scaled too. For example, 200 ms at scalar 0.5 gives 100 ms
          // between messages.
          delay = contentFilter.getConstantDelay();
          delay = (long) (delay * delayScalar);
          useConstantDelay = true;
        }

        // An empty result means there is nothing to read
        if (!rs.next()) {
          endOfStream = true;
        }
        else {
          endOfStream = false;
        }
      }
      catch (SQLException se) {
        throw new IOException("Encountered unexpected error while reseting data stream: " + se);
      }
    }
    else {
      throw new IOException("File has not been initialized properly" +
              " or has already been closed");
    }
  }


  /**
   *  Tells whether this stream supports the mark() operation.
   *
   * @return  <CODE>true</CODE> iff this stream supports the mark() operation.
   */
  public boolean markSupported() {
    return false;
  }


  /**
   *  Tells whether this stream is ready to be read.
   *
   * @return  <CODE>true</CODE> iff the next read() is guaranteed not to block for
   *      input, else <CODE>false</CODE>. Note that returning <CODE>false</CODE> does
   *      not guarantee that the next read will block.
   * @exception IOException If an I/O error occurs
   */
  public boolean ready()
          throws IOException {
    checkInitialization();
    if (nextMessage != null) {
      return true;
    }

    try {
      long curTime = System.currentTimeMillis();
      // The test is strict, so at least 1 ms must pass between messages even when delay is 0.
      if (curTime - lastTransmissionTime <= delay) {
        return false;
      }
      lastTransmissionTime = curTime;
      // Returns true with nextMessage null, so readNextMessage yields null and read reports end of
      // stream.
      if (endOfStream) {
        nextMessage = null;
        delay = 0;
        return true;
      }
      // The current row's feed timestamp must be read before rs.next() moves the cursor.
      Timestamp curFeedTS = (Timestamp) rs.getObject("fts");
      nextMessage = rs.getString("msg") + "\n";
      boolean requiresDelay = rs.next();
      if (!requiresDelay) {
        endOfStream = true;
        delay = 0;
      }
      else if (!useConstantDelay) {
        // The wait is the gap between consecutive feed timestamps times the scalar. For example,
        // rows 1500 ms apart at scalar 2.0 give a 3000 ms wait.
        delay = ((Timestamp) rs.getObject("fts")).getTime() - curFeedTS.getTime();
        delay = (long) (delay * delayScalar);
      }
      return true;
    }
    catch (SQLException se) {
      throw new IOException("Encountered unexpected error: " + se);
    }
  }


  /**
   *  Reads characters into a portion of an array. This method will block until
   *  some input is available, an I/O error occurs, or the end of the stream is
   *  reached.
   *
   * @param  cbuf            Destination buffer
   * @param  off             Offset at which to start storing characters
   * @param  len             Maximum number of characters to read
   * @return                 The number of characters read, or -1 if the end of
   *      the stream has been reached
   * @exception  IOException If an I/O error occurs or invalid arguments are
   *      provided
   */
  public int read(char[] cbuf, int off, int len)
          throws IOException {
    checkInitialization();
    if (cbuf == null) {
      throw new IOException("Character buffer is null!");
    }
    if (len < 0 || off < 0 || off + len > cbuf.length) {
      throw new IOException("Offset or length is invalid");
    }

    int charCountRemaining = len;
    boolean stop = false;
    // The body always ends after one copy, so a call returns at most the rest of one message,
    // which may be fewer than len characters.
    while (!stop) {
      if (charCountRemaining == 0) {
        stop = true;
        continue;
      }
      if (charBuffer.length() == 0) {
        String message = readNextMessage();
        if (message == null) {
          if (charCountRemaining != len) {
            stop = true;
            continue;
          }
          // -1 is returned only when nothing was copied in this call.
          return -1;
        }
        charBuffer.append(message);
      }
      int numChars = charCountRemaining;
      if (charBuffer.length() < numChars) {
        numChars = charBuffer.length();
      }
      charBuffer.getChars(0, numChars, cbuf, off);
      charBuffer.delete(0, numChars);
      off += numChars;
      charCountRemaining -= numChars;
      stop = true;
    }
    return len - charCountRemaining;
  }


  /*
   *  Private utility methods
   */


  /**
   *  Checks the state of this object to ensure it has been initialized properly
   *
   * @exception IOException if object has not been initialized properly
   */
  private void checkInitialization()
          throws IOException {
    if (!hasBeenOpened) {
      reset();
    }
    // Close nulls rs, stat and conn, so any read after close ends here.
    if (figFile == null || contentFilter == null
            || rs == null || stat == null || conn == null) {
      throw new IOException("File has not been initialized properly" +
              " or has already been closed");
    }
  }


  /**
   *  Reads the next message from the file and returns it
   *
   * @return  the next message, or null at the end of the stream
   */
  private String readNextMessage()
          throws IOException {
    // Blocks the calling thread, yielding repeatedly, until the replay delay has elapsed.
    while (!ready()) {
      Thread.yield();
    }
    String aMsg = nextMessage;
    nextMessage = null;
    return aMsg;
  }


  /*
   *  Methods implementing the Object interface
   */


  /**
   *  Returns the hashcode for this object
   *
   * @return The hashcode for this object
   */
  public int hashCode() {
    int rVal = 1;
    if (figFile != null) {
      rVal *= figFile.hashCode();
    }
    if (contentFilter != null) {
      rVal += 11 * contentFilter.hashCode();
    }
    return rVal;
  }


  /**
   *  Returns whether two objects are equivalent to one another
   *
   * @param obj2  the object to compare this one to
   * @return      whether objects are equivalent
   */
  public boolean equals(Object obj2) {
    boolean rVal = true;

    // Is the parameter a PhysicalFIGFileReader
    if (!(obj2 instanceof PhysicalFIGFileReader)) {
      return false;
    }

    PhysicalFIGFileReader parameterObject = (PhysicalFIGFileReader) obj2;
    try {
      rVal = true;
      rVal = rVal && figFile.equals(parameterObject.figFile);
      rVal = rVal && contentFilter.equals(parameterObject.contentFilter);
    } catch (Exception e) {
      // If there is any sort of exception then assume unequal
      rVal = false;
    }
    return rVal;
  }


  /**
   *  Returns the string representation of this object
   *
   * @return    The string representation of this object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("PHYSICAL FIGFILE: ");
    sb.append(figFile.toString());
    sb.append("  {FILTER: ");
    sb.append(contentFilter.toString());
    sb.append("}");
    return sb.toString();
  }


}
