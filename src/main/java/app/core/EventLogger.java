package app.core;

/**
 * Usage-logging hooks for the activity lifecycle; nothing is recorded here, so the bodies are
 * empty in this version.
 */
public class EventLogger {

    /**
     * Every method is empty, so calling them at any point has no effect.
     */
    public void logCreate() {
    }

    public void logStart() {
    }

    public void logResume() {
    }

    public void logPause() {
    }

    public void logDestroy() {
    }

    public void logBack() {
    }

    public void logClose() {
    }

    public void logFinish() {
    }
}
