package app.core.volume.common;

/**
 * Told which setup step was reached; step 0 means the user declined and the activity finishes.
 */
public interface ActivityListener {

    /**
     * Decline and cancel both send 0, so implementers cannot tell them apart.
     */
    void onSetupStep(int step);
}
