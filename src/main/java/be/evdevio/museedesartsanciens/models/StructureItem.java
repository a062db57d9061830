/*
 * Base node of a tree of items: each has a name, id, thumbnail URL and a list of child
 * StructureItems, with isRoot marking the top node.
 */
package be.evdevio.museedesartsanciens.models;

import java.util.ArrayList;

public class StructureItem {
    public String name;
    public String itemId;
    public String thumbUrl;
    public ArrayList<StructureItem> structureItems;
    public boolean isRoot = false;
    public StructureItem(){

    }

    @Override
    public String toString(){
        // getClass().getName() yields the runtime subclass, so a printed Art or Folder shows its
        // own type.
        return "Name : "+ name + " , itemId : "+itemId + " , thumbUrl : "+thumbUrl + " , class : "+getClass().getName() + " , root : "+isRoot;
    }
}
