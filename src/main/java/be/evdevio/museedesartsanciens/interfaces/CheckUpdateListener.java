package be.evdevio.museedesartsanciens.interfaces;

/**
 * Callback for an update check. It reports whether the check succeeded and whether an update is
 * needed.
 */
public interface CheckUpdateListener {
    void OnCheckUpdateDone(boolean ok, boolean updateIsNeeded);
}
