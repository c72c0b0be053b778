/*
 * Unchecked exception whose no-argument form carries a fixed crash-test message.
 */
package app.core;

public class TestCrashException extends RuntimeException {

    public TestCrashException() {
        super("Crash Test");
    }

    public TestCrashException(String message) {
        super(message);
    }
}
