/*
 * Callback interface with a single no-argument method, onDatasUpdated.
 */
package be.evdevio.museedesartsanciens.interfaces;

public interface DatasUpdateListener {

    void onDatasUpdated();
}
