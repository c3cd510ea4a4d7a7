/*
 * Package-private checked exception that carries only a message string.
 */
package zenvizo.convert;

class Base64FormatException extends Exception {
  Base64FormatException(String msg) {
    super(msg);
  }
}
