package app.actionbar;

/** Something a finished task hands back: release() runs once the task ends, even on failure. */
public interface Releasable {
    void release();
}
