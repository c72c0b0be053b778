package app.core;

/**
 * Hooks for the wear link that mirrors the controls on a watch; there is no link here, so the
 * bodies are empty in this version.
 */
public class PrefsStore {

    // Implemented by the service that owns the store; it asks nothing of it.
    public interface StoreConfig {
    }

    /**
     * All four hooks are empty, so calling them in any order has no effect.
     */
    public void show() {
    }

    public void hide() {
    }

    public void refresh() {
    }

    public void release() {
    }
}
