package fig.io;

/**
 *  Exception thrown when no more messages may be written to a file.  This
 *  occurs when attempting to write to a file that has already reached its
 *  message limit.
 *
 */
class MessageLimitException
        extends RuntimeException {

  /**
   *   MessageLimitException constructor
   */
  MessageLimitException() {}


  /**
   *   MessageLimitException constructor, with exception message
   *
   * @param  message  the exception message
   */
  MessageLimitException(String message) {
    // Unchecked, so it can pass through Writer methods that declare only IOException.
    // FIGFileWriter catches it to roll over to a new file.
    super(message);
  }
}
