package app.util3;

public final class Preconditions {
  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static <T> T checkNotNull(T reference, String message) {
    if (reference == null) {
      // The message becomes the exception text, e.g. "observable == null".
      throw new NullPointerException(message);
    }
    return reference;
  }
}
