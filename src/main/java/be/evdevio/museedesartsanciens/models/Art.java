/*
 * A structure item for one art entry: its ArtType, its text, video, audio and image URLs, and a
 * Question.
 */
package be.evdevio.museedesartsanciens.models;

import be.evdevio.museedesartsanciens.enums.ArtType;

public class Art extends StructureItem {
    public ArtType type;
    public String text;
    public String videoUrl;
    public String audioUrl;
    public String imageUrl;
    public Question question;
}
