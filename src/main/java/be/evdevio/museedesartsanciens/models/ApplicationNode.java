/*
 * A structure item that also carries a presentation text, a partner list and contact fields:
 * address, phone, mail, and a website URL with its title.
 */
package be.evdevio.museedesartsanciens.models;

import java.util.ArrayList;

public class ApplicationNode extends StructureItem {
    public String presentation;
    public ArrayList<Partner> partners;
    public String address;
    public String phone;
    public String mail;
    public String webUrl;
    public String webTitle;

}
