/*
 * Plain holder for a partner's name, logo URL and link URL.
 */
package be.evdevio.museedesartsanciens.models;

public class Partner {

    public String logoUrl;
    public String name;
    public String linkUrl;
}
