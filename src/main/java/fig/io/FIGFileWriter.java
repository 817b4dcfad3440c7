package fig.io;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

/**
 *  The FIGFileWriter class provides the means to write messages to a FIG file.
 *  Each message is terminated by a newline.  If a message limit is given, the
 *  output is split over several physical FIG files.<BR><BR> Note that the
 *  location of the FIG file must be specified at object instantiation.
 *
 * @see fig.io.FIGFile
 * @see fig.io.FIGFileReader
 */
public class FIGFileWriter extends Writer {

  /**
   *  Instance Fields
   */
  private FIGFile originalFigFile;
  /**
   * File the next openNextFigFile call will create. It starts as originalFigFile, is then advanced
   * to a timestamped rollover name, and is set to null by close.
   */
  private FIGFile nextFigFile;
  private PhysicalFIGFileWriter physicalFigFileWriter;
  private long messageLimit;
  /**
   * Set by the first open and by close. This means checkInitialization opens a file only once, and
   * after close it finds no physical writer and throws.
   */
  private boolean hasBeenOpened;


  /**
   *  Constructors
   */


  /**
   *  Constructs a FIGFileWriter to operate on the FIG file specified as a
   *  String.
   *
   * @param figFile  the FIG file
   * @exception IOException  thrown if the FIG file is not an actual file
   */
  public FIGFileWriter(String figFile)
                throws IOException {
    this(figFile, 0);
  }


  /**
   *  Constructs a FIGFileWriter to operate on the FIG file specified as a
   *  String.  This FIG file will be split into multiple FIG files such that no
   *  file will have more than a max of messageLimit messages.  If messageLimit
   *  is zero or less then it is assumed that the file will contain a
   *  unlimited(or potentially unlimited) number of messages.
   *
   * @param figFile  the FIG file
   * @param messageLimit  the maximum number of message this file can
   *      contain<BR>
   * @exception IOException  thrown if the FIG file is not an actual file
   */
  public FIGFileWriter(String figFile, long messageLimit)
                throws IOException {
    this(new FIGFile(figFile), messageLimit);
  }


  /**
   *  Constructs a FIGFileWriter to operate on the FIG file specified by the
   *  File.
   *
   * @param file  the FIG file
   * @exception IOException  thrown if the FIG file is not an actual file
   */
  public FIGFileWriter(File file)
                throws IOException {
    this(file, 0);
  }


  /**
   *  Constructs a FIGFileWriter to operate on the FIG file specified by the
   *  File.  This FIG file will be split into multiple FIG files such that no
   *  file will have more than a max of messageLimit messages.  If messageLimit
   *  is zero or less then it is assumed that the file will contain a
   *  unlimited(or potentially unlimited) number of messages.
   *
   * @param file  the FIG file
   * @param messageLimit  the maximum number of message this file can
   *      contain<BR>
   * @exception IOException  thrown if the FIG file is not an actual file
   */
  public FIGFileWriter(File file, long messageLimit)
                throws IOException {
    this(new FIGFile(file), messageLimit);
  }


  /**
   *  Constructs a FIGFileWriter to operate on the specified FIGFile.
   *
   * @param figFile  the FIG file
   * @exception IOException  thrown if the FIG file is null
   */
  public FIGFileWriter(FIGFile figFile)
                throws IOException {
    this(figFile, 0);
  }


  /**
   *  Constructs a FIGFileWriter to operate on the specified FIGFile.  This FIG
   *  file will be split into multiple FIG files such that no file will have
   *  more than a max of messageLimit messages.  If messageLimit is zero or
   *  less then it is assumed that the file will contain a unlimited(or
   *  potentially unlimited) number of messages.
   *
   * @param figFile  the FIG file
   * @param messageLimit  the maximum number of message this file can contain
   * @exception IOException  thrown if the FIG file is null
   */
  public FIGFileWriter(FIGFile figFile, long messageLimit)
                throws IOException {
    if (figFile == null) {
      throw new IOException("File is null");
    }
    this.originalFigFile = figFile;
    this.nextFigFile = figFile;
    this.physicalFigFileWriter = null;
    // A negative limit is clamped to 0, which the physical writer treats as no limit, so it never
    // throws MessageLimitException.
    this.messageLimit = Math.max(messageLimit, 0);
    this.hasBeenOpened = false;
  }


  /*
   *  Implementation of Writer's methods
   */


  /**
   *  Closes the stream and releases any system resources associated with it. Once
   *  the stream has been closed, further writes() or flushes() will cause an
   *  IOException to be thrown. Closing a previously-closed stream, however, has
   *  no effect.
   *
   * @exception IOException  thrown if an error occurred while closing the stream
   */
  public void close()
                throws IOException {
    // Marking the writer as opened before dropping the physical writer keeps checkInitialization
    // from reopening a file after close. Later writes and flushes throw instead.
    hasBeenOpened = true;
    nextFigFile = null;
    if (physicalFigFileWriter != null) {
      physicalFigFileWriter.close();
    }
    physicalFigFileWriter = null;
  }


  /**
   *  Flushes the stream. If the stream has saved any characters from the various
   *  write() methods in a buffer, write them immediately to their intended
   *  destination. When the message limit of the current file is reached, the
   *  remaining characters are written to the next physical FIG file.
   *
   * @exception IOException  thrown if an error occurred while writing to or
   *      flushing the specified stream
   */
  public void flush()
                throws IOException {
    checkInitialization();
    try {
      physicalFigFileWriter.flush();
    }
    catch (MessageLimitException mle) {
      // The unwritten text must be taken before openNextFigFile closes the full writer, because
      // that close discards its buffer.
      char[] newFileMsgBuffer = physicalFigFileWriter.getMessageBuffer().toCharArray();
      openNextFigFile();
      // Recursive. If the carried-over text holds more complete messages than the limit, the new
      // file fills too, and this catch opens yet another file.
      write(newFileMsgBuffer, 0, newFileMsgBuffer.length);
    }
  }


  /**
   *  Writes characters from the specified array to this stream.
   *
   * @param chars  array of characters
   * @param offset  offset from which to start reading characters
   * @param length  number of characters to be written
   * @exception IOException  thrown if an error occurred
   */
  public void write(char[] chars, int offset, int length)
                throws IOException {
    checkInitialization();
    try {
      physicalFigFileWriter.write(chars, offset, length);
    }
    catch (MessageLimitException mle) {
      // The physical writer appends the characters before its flush hits the limit. They are
      // already in this buffer and are carried over from there, not from chars.
      char[] newFileMsgBuffer = physicalFigFileWriter.getMessageBuffer().toCharArray();
      openNextFigFile();
      write(newFileMsgBuffer, 0, newFileMsgBuffer.length);
    }
  }


  /*
   *  Private utility methods
   */


  /**
   *  Checks the state of this object to ensure it has been initialized properly
   *
   * @exception IOException  thrown if object has not been initialized properly
   */
  private void checkInitialization()
                throws IOException {
    if (!hasBeenOpened) {
      // Opening is deferred until the first write or flush.
      openNextFigFile();
    }
    if (physicalFigFileWriter == null) {
      throw new IOException("Writer has not been initialized properly " +
              "or has already been closed");
    }
  }


  /**
   *  Opens the next physical FIG file
   */
  private void openNextFigFile()
                throws IOException {
    hasBeenOpened = true;
    if (physicalFigFileWriter != null) {
      physicalFigFileWriter.close();
    }
    // Only the original file may already exist and be appended to. Writing into an existing
    // rollover file aborts.
    if (nextFigFile.exists() && (!nextFigFile.equals(originalFigFile))) {
      throw new IOException(
              "Cannot continue writing--file '" +
              nextFigFile.toString() +
              "' already exists");
    }
    // Messages already present in an existing original file count toward its limit.
    physicalFigFileWriter = new PhysicalFIGFileWriter(nextFigFile, messageLimit);

    // Generate the name for the next physical file
    String fileName = originalFigFile.getFile().getPath();
    // Drops the last 4 characters, which are exactly ".fig". Paths without that suffix are kept
    // whole.
    if (fileName.endsWith("." + FIGFile.FIG_EXTENSION)) {
      fileName = fileName.substring(
      0,
      (fileName.length() - 1 - FIGFile.FIG_EXTENSION.length()));
    }
    // The name is fixed now but used only at the next rollover. Distinct names depend on the
    // millisecond timestamp, so a name equal to the file just opened is made again until the
    // clock has moved on.
    FIGFile openedFigFile = nextFigFile;
    do {
      StringBuffer nextFileNameBuff =
              new StringBuffer(fileName);
      nextFileNameBuff.append(
          "__" + "(" + messageLimit + ")" +
          "__" +
          generateTimestamp() + "." +
          FIGFile.FIG_EXTENSION);
      nextFigFile = new FIGFile(nextFileNameBuff.toString());
    } while (nextFigFile.equals(openedFigFile));
  }


  /**
   *  Generates a String representation of the timestamp
   */
  private static String generateTimestamp() {
    String underscore = "_";
    int temp;
    Calendar rightNow = Calendar.getInstance();
    StringBuffer sb = new StringBuffer("");
    // Get fields of rightNow
    // First print year
    temp = rightNow.get(Calendar.YEAR);
    sb.append(temp);
    sb.append(underscore);
    // Then print month
    temp = rightNow.get(Calendar.MONTH) + 1; // count from zero
    if (temp < 10) {
      sb.append("0");
    }
    sb.append(temp);
    sb.append(underscore);
    // Then print day
    temp = rightNow.get(Calendar.DAY_OF_MONTH);
    if (temp < 10) {
      sb.append("0");
    }
    sb.append(temp);
    sb.append(underscore);
    // Then print hour in 24-hour format
    temp = rightNow.get(Calendar.HOUR_OF_DAY);
    if (temp < 10) {
      sb.append("0");
    }
    sb.append(temp);
    sb.append(underscore);
    // Then print minutes
    temp = rightNow.get(Calendar.MINUTE);
    if (temp < 10) {
      sb.append("0");
    }
    sb.append(temp);
    sb.append(underscore);
    // Then print seconds
    temp = rightNow.get(Calendar.SECOND);
    if (temp < 10) {
      sb.append("0");
    }
    sb.append(temp);
    sb.append(underscore);
    // Then print milliseconds
    temp = rightNow.get(Calendar.MILLISECOND);
    // Milliseconds are padded to three digits: 7 becomes "007" and 42 becomes "042".
    if (temp < 10) {
      sb.append("00");
    }
    else if (temp < 100) {
      sb.append("0");
    }
    sb.append(temp);
        return sb.toString();
  }


  /*
   *  Methods implementing the Object interface
   */


  /**
   *  Returns the hashcode for this Object
   *
   * @return    hashcode for this object
   */
  public int hashCode() {
    // Hash and equality depend only on originalFigFile, so writers for the same file are equal
    // regardless of limit or state.
    int rVal = 1;
    if (originalFigFile != null) {
      rVal = 3 * originalFigFile.hashCode();
    }
    return rVal;
  }


  /**
   *  Returns whether two objects are equivalent to one another.
   *
   * @param  obj2  the object to compare this one to
   */
  public boolean equals(Object obj2) {
    boolean rVal = true;

    // Is the parameter a FIGFileWriter
    if (!(obj2 instanceof FIGFileWriter)) {
      return false;
    }

    FIGFileWriter parameterObject = (FIGFileWriter) obj2;
    try {
      // Check equivalence of original files
      rVal = true;
      rVal = rVal && originalFigFile.equals(parameterObject.originalFigFile);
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
    StringBuffer sb = new StringBuffer("FIGFILE: ");
    sb.append(originalFigFile.toString());
    sb.append("  {MESSAGE LIMIT: ");
    // A limit of 0, including a clamped negative value, is shown as "none".
    sb.append((messageLimit > 0) ? Long.toString(messageLimit) : "none");
    sb.append("}");
    return sb.toString();
  }


}
