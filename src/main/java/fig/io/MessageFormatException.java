package fig.io;

/**
 *  Exception thrown when the message is not formatted properly
 *
 */
class MessageFormatException
        extends Exception {

  /**
   *   MessageFormatException constructor
   */
  MessageFormatException() {}


  /**
   *   MessageFormatException constructor, with exception message
   *
   * @param  message  the exception message
   */
  MessageFormatException(String message) {
    // Checked, so every parse of a message must handle a malformed one explicitly.
    super(message);
  }
}
