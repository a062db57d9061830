/*
 * Holds one answer option: its id, its title and whether it is correct.
 */
package be.evdevio.museedesartsanciens.models;

public class Answer {
    public String id;
    public String title;
    public boolean correct;
}
