package be.evdevio.museedesartsanciens.interfaces;

/**
 * Callback for an update check. It reports whether an update is available, and whether the user
 * asked to be told when there is none.
 */
public interface CheckUpdateListener {
    void OnCheckUpdateDone(boolean updateAvailable, boolean notifyIfUpToDate);
}
