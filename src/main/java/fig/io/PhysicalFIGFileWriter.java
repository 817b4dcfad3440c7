package fig.io;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 *  PhysicalFIGFileWriter facilitates writing messages to a physical FIG file
 *  (single database file).
 *
 */
class PhysicalFIGFileWriter extends Writer {

  /**
   * Instance Fields
   */

  // Used in inserting tuples into the feed table
  private final static String FEED_TABLE_INSERT =
          "INSERT INTO feed(fts,seqnum,ets,fclty,msg) VALUES (?,?,?,?,?)";

  // Used in inserting tuples into the message table
  private final static String MESSAGE_TABLE_INSERT =
          "INSERT INTO message(fts,mtype,aline) VALUES (?,?,?)";



  private FIGFile figFile;
  private Connection conn;
  private boolean hasBeenOpened;

  private PreparedStatement feedTableInsertStat;
  private PreparedStatement messageTableInsertStat;

  private StringBuffer charBuffer;
  /**
   * -1 until opened. After that it holds the rows already in the feed table plus those inserted
   * here, and it is compared against messageLimit.
   */
  private long numMessagesInFile;
  private long messageLimit;

  /**
   *  Used to guarantee that different timestamps are assigned to messages the
   *  same millisecond to match the primary key constraint on the database
   */
  private Timestamp lastTimestamp;



  /**
   * Constructor that takes a FIG file
   *
   * @param figFile the Figfile to write to
   * @exception IOException if argument is null
   */
  PhysicalFIGFileWriter(FIGFile figFile)
          throws IOException {
    this(figFile, 0);
  }


  /**
   * Constructor that takes a FIG file and a message limit
   *
   * @param figFile the Figfile to write to
   * @exception IOException if argument is null
   */
  PhysicalFIGFileWriter(FIGFile figFile, long messageLimit)
          throws IOException {
    if (figFile == null) {
      throw new IOException("File is null");
    }

    this.figFile = figFile;
    this.conn = null;
    this.hasBeenOpened = false;
    this.feedTableInsertStat = null;
    this.charBuffer = null;
    this.numMessagesInFile = -1;
    this.messageLimit = Math.max(messageLimit, 0);
    this.lastTimestamp = null;
  }


  /*
   *  Private utility methods
   */


  /**
   *  Opens the connection to the database specified by figFile
   *
   * @exception IOException if error occurs
   */
  private void openConnection()
          throws IOException {
    if (!hasBeenOpened) {
      hasBeenOpened = true;

      // Initialize charBuffer
      charBuffer = new StringBuffer();
      // Starting from the open time means the first message is stamped strictly after it.
      lastTimestamp = new Timestamp(System.currentTimeMillis());

      // Open the file for writing
      conn = figFile.open(FIGFile.READ_WRITE_MODE);
      try {
        // Prepare update statements
        feedTableInsertStat = conn.prepareStatement(FEED_TABLE_INSERT);
        messageTableInsertStat = conn.prepareStatement(MESSAGE_TABLE_INSERT);

        // Determine the number of messages already in the file
        Statement statement = conn.createStatement();
        // Counting existing rows makes an appended file respect the limit across sessions.
        ResultSet rs = statement.executeQuery("SELECT COUNT(*) AS NUM_MESSAGES FROM feed");
        rs.next();
        numMessagesInFile = rs.getLong("NUM_MESSAGES");
        statement.close();
      }
      catch (SQLException e) {
        // Releases whatever was prepared. hasBeenOpened is already true, so later calls throw
        // instead of retrying.
        close();
        throw new IOException("Encountered unexpected error: " + e);
      }
    }
  }


  /*
   *  Implementation of Writer's methods
   */


  /**
   *  Closes the stream and releases any system resources associated with it. Once
   *  the stream has been closed, further writes() or flushes() will cause an
   *  IOException to be thrown.
   *
   * @exception IOException  thrown if an error occurred while closing the stream
   */
  public void close()
          throws IOException {
    // Only complete messages are written. Text after the last newline is dropped.
    // A failed flush is reported only after everything below has been released.
    IOException flushError = null;
    if (charBuffer != null) {
      try {
        // Messages beyond the limit stay in charBuffer and are discarded below. FIGFileWriter
        // copies the buffer before calling close.
        flush();
      } catch (MessageLimitException mle) {
        // Messages beyond the limit are left unwritten
      } catch (IOException ioe) {
        flushError = ioe;
      }
    }
    charBuffer = null;
    try {
      if (feedTableInsertStat != null) {
        feedTableInsertStat.close();
      }
    } catch (SQLException se) {}
    feedTableInsertStat = null;
    try {
      if (messageTableInsertStat != null) {
        messageTableInsertStat.close();
      }
    } catch (SQLException se) {}
    messageTableInsertStat = null;
    conn = null;
    hasBeenOpened = true;
    numMessagesInFile = -1;
    lastTimestamp = null;
    figFile.close();
    if (flushError != null) {
      throw flushError;
    }
  }


  /**
   *  Flushes the stream. Every complete (newline-terminated) message in the
   *  buffer is written to the database.
   *
   * @exception IOException  thrown if an error occurred while writing to or
   *      flushing the specified stream
   * @exception MessageLimitException  thrown if the message limit of this file
   *      has been reached
   */
  public void flush()
          throws IOException {
    checkInitialization();
    String nextMessage;
    boolean stop = false;
    while (!stop) {
      // The limit is checked before each message. A file already at its limit throws even when no
      // complete message is buffered.
      if (messageLimit > 0) {
        if (numMessagesInFile >= messageLimit) {
          throw new MessageLimitException();
        }
      }
      // Only "\n" ends a message. In "\r\n" input, the "\r" stays at the end of the stored
      // message.
      int endOfNextMessageIndex = charBuffer.toString().indexOf("\n");
      if (endOfNextMessageIndex == -1) {
        stop = true;
        continue;
      }
      nextMessage = charBuffer.substring(0, endOfNextMessageIndex);
      writeMessageToDB(nextMessage);
      // Removes the message together with its newline, once it is stored; a failed message stays
      // in the buffer.
      charBuffer.delete(0, endOfNextMessageIndex + 1);
    }
  }


  /**
   *  Writes characters from the specified array to this stream.
   *
   * @param cbuf  array of characters
   * @param off  offset from which to start reading characters
   * @param len  number of characters to be written
   * @exception IOException  thrown if an error occurred
   */
  public void write(char[] cbuf, int off, int len)
          throws IOException {
    // Characters are appended before flush. If flush hits the limit, they remain in charBuffer for
    // getMessageBuffer.
    checkInitialization();
    if (cbuf == null) {
      throw new IOException("Character buffer is null!");
    }
    if (len < 0 || off < 0 || off + len > cbuf.length) {
      throw new IOException("Offset or length is invalid");
    }

    // Append characters to charBuffer
    charBuffer.append(cbuf, off, len);

    // Flush buffer (will also commit changes to the "DB")
    flush();
  }


  /**
   *  Checks the state of this object to ensure it has been initialized properly
   *
   * @exception IOException thrown if object has not been initialized properly
   */
  private void checkInitialization()
          throws IOException {
    if (!hasBeenOpened) {
      openConnection();
    }
    // Close nulls these fields, so every use after close throws here.
    if (figFile == null || conn == null || charBuffer == null || lastTimestamp == null || feedTableInsertStat == null || messageTableInsertStat == null) {
      throw new IOException("File has not been initialized properly" +
              " or has already been closed");
    }
  }


  /**
   *  Writes the specified message to the specified FIG file (inserts the row into
   *  the database)
   *
   * @param message  the message to be written
   */
  private void writeMessageToDB(String message)
          throws IOException {
    checkInitialization();

    // Timestamps are kept strictly increasing. For example, if the last one was 1000 ms and the
    // clock still reads 1000, the new one is 1001.
    Timestamp curTimestampObj = new Timestamp(System.currentTimeMillis());
    if (!curTimestampObj.after(lastTimestamp)) {
      // We have to horribly hack this in order to match the primary key constraint requirements in the DB
      // Feed and message tables must have distinct timestamps
      curTimestampObj = new Timestamp(lastTimestamp.getTime() + 1);
    }
    int curSeqNum = -1;
    Timestamp curEts = null;
    String curFac = null;
    String curMsgType = null;
    String curAln = null;

    // A null message is stored as an empty string.
    if (message == null) {
      message = "";
    }
    try {
      // An unparsable message is still stored in raw form, with sequence -1 and null parsed
      // columns.
      ASDIMessage asdiMessage = new ASDIMessage(message);
      ASDIMessage.Frame frame = asdiMessage.getFrame();
      curSeqNum = frame.getSequenceNumber();
      curEts = frame.getTimestamp();
      curFac = frame.getFacility();
      curMsgType = asdiMessage.getType().getTypeString();
      curAln = asdiMessage.getAirline();
    }
    catch (MessageFormatException me) {
      // We couldn't parse the message so we will assume that it is corrupt and ignore the parsed fields
      curSeqNum = -1;
      curEts = null;
      curFac = null;
      curMsgType = null;
      curAln = null;
    }

    boolean stop = false;
    while (!stop) {
      try {
        // The feed row and the message row share the same fts value.
        feedTableInsertStat.setTimestamp(1, curTimestampObj);
        feedTableInsertStat.setInt(2, curSeqNum);
        feedTableInsertStat.setTimestamp(3, curEts);
        feedTableInsertStat.setString(4, curFac);
        feedTableInsertStat.setString(5, message);
        feedTableInsertStat.executeUpdate();
        messageTableInsertStat.setTimestamp(1, curTimestampObj);
        messageTableInsertStat.setString(2, curMsgType);
        messageTableInsertStat.setString(3, curAln);
        messageTableInsertStat.executeUpdate();
        // The timestamp and the count advance only after both inserts succeed.
        lastTimestamp = curTimestampObj;
        ++numMessagesInFile;
        stop = true;
      }
      catch (SQLException se) {
        // The retry is chosen by the text of the driver message. It repeats, one millisecond later
        // each time, until an insert succeeds.
        if (se.getMessage().indexOf("primary key constraint violated") != -1) {
          // Retry with the next millisecond as timestamp
          curTimestampObj.setTime(curTimestampObj.getTime() + 1);
        }
        else {
          throw new IOException("Encountered unexpected error while writing file: " + se);
        }
      }
    }
  }


  /**
   *  Returns the message buffer as a String
   *
   * @return  the message buffer
   */
  String getMessageBuffer()
          throws IOException {
    checkInitialization();
    return charBuffer.toString();
  }


  /*
   *  Methods implementing the Object interface
   */


  /**
   *  Returns the hashcode for this Object
   *
   * @return  the hashcode for this object
   */
  public int hashCode() {
    int rVal = 1;
    if (figFile != null) {
      rVal = 3 * figFile.hashCode();
    }
    return rVal;
  }


  /**
   *  Returns whether two objects are equivalent to one another.
   *
   * @param obj2  the object to compare this one to
   */
  public boolean equals(Object obj2) {
    boolean rVal = true;

    // Is the parameter a PhysicalFIGFileWriter
    if (!(obj2 instanceof PhysicalFIGFileWriter)) {
      return false;
    }

    PhysicalFIGFileWriter parameterObject = (PhysicalFIGFileWriter) obj2;
    try {
      // Check equivalence of figFiles
      rVal = true;
      rVal = rVal && figFile.equals(parameterObject.figFile);
    } catch (Exception e) {
      // If there is any sort of exception then assume unequal
      rVal = false;
    }
    return rVal;
  }


  /**
   *  Returns a String representation for the specified Object
   *
   * @return The string representation
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("PHYSICAL FIGFILE: ");
    sb.append(figFile.toString());
    return sb.toString();
  }

}
