/*
 * Unchecked error that records the Location where JSON parsing failed. The constructor appends "
 * at " and the location's text form to the message. The deprecated getters read offset, line and
 * column straight from that location.
 */
package br.com.dorrenex.api.utils.json;

/**
 * Represents an unchecked exception that can be thrown to indicate that a parsed document does not comply with the JSON syntax rules.
 * Instances of this class provide further information about the nature of the error as well as its position in the source document.
 */
public class ParseException extends RuntimeException {

  private final Location location;

  /**
   * Package-private, so only code in this package creates these. A null location would make each
   * deprecated getter throw NullPointerException when it dereferences it.
   */
  ParseException(String message, Location location) {
    super(message + " at " + location);
    this.location = location;
  }

  /**
   * Returns the location at which the error occurred.
   *
   * @return the location of the error
   */
  public Location getLocation() {
    return location;
  }

  /**
   * Returns the offset at which the error occurred.
   *
   * @return the offset of the error
   * @deprecated Use {@link #getLocation()} instead.
   */
  @Deprecated
  public int getOffset() {
    return location.offset;
  }

  /**
   * Returns the line number at which the error occurred.
   *
   * @return the line number of the error
   * @deprecated Use {@link #getLocation()} instead.
   */
  @Deprecated
  public int getLine() {
    return location.line;
  }

  /**
   * Returns the column number at which the error occurred.
   *
   * @return the column number of the error
   * @deprecated Use {@link #getLocation()} instead.
   */
  @Deprecated
  public int getColumn() {
    return location.column;
  }

}
