/*
 * Callback for media downloads, reporting progress as a count against the total, and completion.
 */
package be.evdevio.museedesartsanciens.interfaces;

public interface MediasDownloadListener {

    void onDownloadMediasComplete();
    void onDownloadMediasProgress(int currentCount, int mediasTotalCount);
}
