/*
 * Lists the three ways an art item can be presented: text, audio or video.
 */
package be.evdevio.museedesartsanciens.enums;

public enum ArtType {
    TEXT,
    AUDIO,
    VIDEO
}
