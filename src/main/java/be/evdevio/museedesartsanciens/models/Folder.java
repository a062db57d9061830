/*
 * A StructureItem subtype adding no fields, so its class alone distinguishes it.
 */
package be.evdevio.museedesartsanciens.models;

public class Folder extends StructureItem {

    public Folder(){
        super();
    }
}
