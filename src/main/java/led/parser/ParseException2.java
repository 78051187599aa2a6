package led.parser;

/**
 * Thrown when XML text cannot be read or transformed.
 */
public class ParseException2 extends Exception {
    public ParseException2(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is preserved.
     */
    public ParseException2(String message, Throwable cause) {
        super(message, cause);
    }
}
