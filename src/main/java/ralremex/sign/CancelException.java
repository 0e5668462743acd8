package ralremex.sign;

/**
 * Thrown when the user cancels a password prompt.
 */
public class CancelException extends Exception {
}
