package ai.couture.obelisk.commons

/**
 * Exception class for custom thrown exceptions within the project
 *
 * @param message custom exception message.
 * @param cause   custom exception cause.
 */
class ObeliskException(
                      message: String,
                      cause: Throwable
                      ) extends Exception(message, cause) {

  /**
   * Builds the exception with a null cause, so getCause returns null and no underlying error is
   * chained.
   */
  def this(message: String) = this(message, null)
}
