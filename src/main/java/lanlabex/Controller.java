/*
 * Callbacks through which a Map creates and edits entities and stores itself when left.
 */
package lanlabex;

import java.util.ArrayList;

public interface Controller {
    public Entity createEntity();
    public ArrayList listData(Entity holder);
    
    public void edit( Entity holder );
    public boolean saveEdit( Entity holder );
    
    public void saveMap( Map map );
}
