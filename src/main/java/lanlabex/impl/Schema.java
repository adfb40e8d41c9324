/*
 * Extends the map so entities can be joined by relations, drawn as red elbow connectors under
 * antialiasing after the base painting. A new entity created through createEntityAt is linked
 * automatically to the nearest entity lying wholly above it. Relations can also be added or
 * removed by hand. The no-argument addRelation or delRelation arms relationMode, and mousePressed
 * then takes two entity clicks before calling the two-argument version. Relations live in a raw
 * list and count as duplicates in either direction, as findRelation decides.
 */
package lanlabex.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;

import lanlabex.Controller;
import lanlabex.Entity;
import lanlabex.Map;

public class Schema extends Map 
{
  public  ArrayList relations = new ArrayList();

  /**
   * Scratch rectangles shared by every Schema and Relation; each getBounds call overwrites them,
   * so their values hold only until the next call.
   */
  private static Rectangle fromBounds = new Rectangle();
  private static Rectangle   toBounds = new Rectangle();
  
  public  JLabel    statusPanel;
  
  static  Stroke    stroke = new BasicStroke(2.0f);
  Entity entity;
  
  public static String RELMODE_INSERT1_TEXT = "<html><b>Přidání relace:</b> klikněte na první ze dvou prvků, které chcete spojit relací.";
  public static String RELMODE_INSERT2_TEXT = "<html><b>Přidání relace:</b> klikněte na druhý ze dvou prvků, které chcete spojit relací.";
  public static String RELMODE_REMOVE1_TEXT = "<html><b>Odebrání relace:</b> klikněte na první ze dvou prvků, od kterých chceet odebrat relaci.";
  public static String RELMODE_REMOVE2_TEXT = "<html><b>Odebrání relace:</b> klikněte na druhý ze dvou prvků, od kterých chceet odebrat relaci.";

  /**
   * Zero means no relation operation is pending; positive values are insert steps and negative
   * values remove steps, the second step being the first times two.
   */
  int relationMode     = 0;
    
  static final int RELMODE_INSERT1 = 1;
  static final int RELMODE_INSERT2 = 2;
  static final int RELMODE_REMOVE1 = -1;
  static final int RELMODE_REMOVE2 = -2;
  
  Entity opRel1;
  Entity opRel2;
  
  public Schema(Controller con) 
  {
    super(con);
  }
  
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
      
    Graphics2D g2 = (Graphics2D)g;
    
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int s = relations.size();
    
    // Colour and stroke are set once before the loop, so every relation paints red at width 2.
    g.setColor(Color.red);
    g2.setStroke(stroke);
    
    for (int i=0;i<s;i++)
        ((Relation)relations.get(i)).paint(g2);
  }
  
  public Entity createEntityAt(int x, int y) 
   {
   Entity sn = super.createEntityAt(x, y);
   if (sn == null)
       return null;

   Entity os = null;
   
   // The loop below treats every component as a candidate, the new entity included; only
   // components whose bottom edge is strictly above y qualify.
   int cs = getComponentCount();
   if (cs > 1)
     {
     sn.getBounds(toBounds);
       
     // Centre of the new entity, taken from the requested x and y plus half its current size.
     int tx = x+toBounds.width/2;
     int ty = y+toBounds.height/2;
     // Squared distances are compared, so no square root is needed; centres at (50,20) and (50,80)
     // give l2 = 3600.
     int min = 100000000;
     Component[] cmp = getComponents();
       
     // link the new entity to the nearest entity lying entirely above it
     for (int i=0;i<cs;i++)
        {
        // Assumes every child component of the map is an Entity.
        Entity sn2 = (Entity) cmp[i];
        sn2.getBounds(fromBounds);  
        if (fromBounds.y+fromBounds.height < y)
           {
           int fx = fromBounds.x+fromBounds.width/2;
           int fy = fromBounds.y+fromBounds.height/2;
        	  
           int l2  = (fx - tx)*(fx - tx) +
                     (fy - ty)*(fy - ty);
           
           if (l2 < min)
              {
              min = l2;
              os = sn2;
              }
           }
        }   
     }
   if (os != null)
       {
       relations.add(new Relation(this, os, sn));
       repaint();   
       }
    
   return sn; 
   }

  public void addToMap(Entity com, int x, int y)
    {
    super.addToMap(com, x, y);
    com.addMouseListener(this);
    }

    
    /**
     * Clicks on entities drive the relation state machine; clicks on anything else go to the map.
     * In remove mode, clicking A moves to REMOVE2, and then clicking B calls delRelation(A, B) and
     * returns to 0. With no mode armed, a click only selects the entity.
     */
    public void mousePressed(MouseEvent e)
    {
        Object o = e.getSource();
        if (o instanceof Entity)
           switch (relationMode) 
            {
            case RELMODE_REMOVE1: 
                opRel1 = (Entity)o;
                if (statusPanel != null)
                    statusPanel.setText(RELMODE_REMOVE2_TEXT);
                relationMode = RELMODE_REMOVE2;
                break;
                
            case RELMODE_REMOVE2:
                opRel2 = (Entity)o;
                relationMode = 0;
                if (statusPanel != null)
                   statusPanel.setText(null);
                delRelation(opRel1, opRel2);
                break;
            
            case RELMODE_INSERT1: 
                 opRel1 = (Entity)o;
                 if (statusPanel != null)
                      statusPanel.setText(RELMODE_INSERT2_TEXT);
                 relationMode = RELMODE_INSERT2;
                 break;
                
            case RELMODE_INSERT2:
                opRel2 = (Entity)o;
                
                // The mode is cleared before the relation is added, so the next click selects
                // again.
                relationMode = 0;
                
                addRelation(opRel1, opRel2);

                if (statusPanel != null)
                    statusPanel.setText(null);
                
                break;
             
            default: selected = (Entity)o;
                     repaint();
                     break;
           }
      else
          super.mousePressed(e);
    }

    /**
     * Arms insert mode only if saveEdit succeeds; calling it while any mode is pending, insert or
     * remove, cancels that mode instead.
     */
    public void addRelation()
    {
        if (!saveEdit()) return;
        
        if (relationMode == 0)
            {
            relationMode = RELMODE_INSERT1;
            
            if (statusPanel != null)
               statusPanel.setText(RELMODE_INSERT1_TEXT);
            }
        else
            {
            if (statusPanel != null)
                statusPanel.setText(null);
            relationMode = 0;
            }    
    }

    /**
     * Mirrors addRelation for removal; cancelling here resets the mode but leaves the status text
     * unchanged.
     */
    public void delRelation()
    {
        if (!saveEdit()) return;
        
        if (relationMode == 0)
            {
            relationMode = RELMODE_REMOVE1;
            
            if (statusPanel != null)
               statusPanel.setText(RELMODE_REMOVE1_TEXT);
            }
        else
            {
            relationMode = 0;
            }    
    }

    public void addRelation(Entity op1, Entity op2)
    {
       // Clicking the same entity twice creates no self-relation.
       if (op1 == op2)
           return;
       
       if (findRelation(op1, op2) != -1)
           return;
       
       relations.add(new Relation(this, op1, op2));
       repaint();  
    }

    /**
     * Returns the index of the first relation joining the two entities in either orientation, or
     * -1; a stored (A, B) matches a query for (B, A).
     */
    public int findRelation(Entity op1, Entity op2)
    {
        int s = relations.size();
        Relation r;
        for (int i=0;i<s;i++)
            {
            r = (Relation)relations.get(i);
            if ((r.from == op1 || r.from == op2) &&
                (r.to   == op1 || r.to   == op2))
                return i;
            }
        
        return -1;
    }

    public boolean delRelation(Entity op1, Entity op2)
    {
        int i = findRelation(op1, op2); 
        if (i != -1)
            {
            relations.remove(i);
            repaint();
            return true;
            }
        else
            return false;
    }

    public static class Relation
      {
       public Entity from;
       public Entity to;
       protected Schema schema;

       public Relation(Schema schema, Entity from, Entity to)
            {
            this.schema = schema;
            this.from   = from;
            this.to     = to;
            }

       /**
        * Draws an elbow from the top centre of the lower entity up one grid step, across to the
        * upper entity's centre x, and down to its bottom edge, with a dot at each end.
        */
       public void paint(Graphics2D g)
         {   
         from.getBounds(fromBounds);
         to.getBounds(toBounds);

         // keep the upper entity as "from"
         Entity 
         t  = null;
         // The swap is written back to the fields, so the relation stays reordered after this
         // paint; findRelation ignores direction, so lookups are unaffected.
         if (toBounds.y < fromBounds.y)
             {
             t  = from;
             from = to;
             to = t;
             // The bounds are read again because the scratch rectangles still hold the pre-swap
             // pairing.
             from.getBounds(fromBounds);
             to.getBounds(toBounds);
             }
         
         int fy = fromBounds.y+fromBounds.height;
         int ty = toBounds.y;
         
         int fx = fromBounds.x + fromBounds.width/2;
         int tx = toBounds.x + toBounds.width/2;
         
         // The dot diameter is a third of the grid; a grid of 30 gives 10, so the oval starts 5
         // pixels left of and above the point.
         int radius = schema.grid/3;
         
         g.drawLine(tx, ty, tx, ty - schema.grid);
         g.fillOval(tx - radius/2, ty - radius/2, radius, radius);

         ty = ty - schema.grid;
         
         g.drawLine(tx, ty, fx, ty);
         g.drawLine(fx, ty, fx, fy);
        
         g.fillOval(fx - radius/2, fy - radius/2, radius, radius);
         }
      }
    
}
