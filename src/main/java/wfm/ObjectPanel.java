package wfm;

import fastx.FastX;
import fastx.Utils;

import freelance.cApplet;
import freelance.cControl;
import freelance.cWFXForm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import swinglance.FocusHandler;

public class ObjectPanel extends JScrollPane implements cControl
{
    ObjectItem activeItem;
    ObjectPane PANE;

    // default properties
    private int defaultWidth = 210;
    private int defaultHeight= 140;
    private String defaultInnerHtml;
    private boolean defaultSizable = false;
    
    private boolean _modify;
    
    public ObjectPanel()
    {
        super();
        
        PANE = createPane();
        PANE.setSize(1500, 1200);
        getViewport().setView(PANE);
    }
    
    public void setDefaultSizable(boolean sizable)
      {
      defaultSizable = sizable;
      }
    
    public void setDefaultSize(int w, int h)
      {
      defaultWidth = w;
      defaultHeight= h;
      }
    
    public void setDefaultInnerHtml(String html)
      {
      defaultInnerHtml = html;
      }
    
    public ObjectItem createItem()
       {
       return new ObjectItem(this);
       }
    
    public ObjectPane createPane()
        {
        return new ObjectPane(this); 
        }
    
    public final ObjectItem addItem(int x, int y)
    {
        ObjectItem it = createItem();
        
        PANE.add(it);     
        it.setLocation(x, y);
        onCreateItem(it);
        
        return it;
    }
    
    public final boolean removeItem(ObjectItem item)
    {
       if (item == activeItem)
           if (!deactivateItem())
               return false;
       
       if (onDestroyItem(item))
          {
          PANE.remove(item);
          return true;
          }
       else
          return false;
    }
    
    public void load(String data)
    {
        String mss[] = Utils.strTokenize(data, ObjectItem.ITEM_DEL);
        if (mss != null)
            for (int i=0;i<mss.length;i++)
               addItem(0,0).load(mss[i]);
    }
    
    public String getSaveString()
    {
        Component cmp[] = PANE.getComponents();
        if (cmp != null)
           {
           String save = "";
           String name = this.getName();
            
           save += name+"_"+"COUNT="+cmp.length;
            
           for (int i=0;i<cmp.length;i++)
             save += ((ObjectItem)cmp[i]).store(name+i);
           
           return save;
           }
        else
           return ""; 
    }
    
    public final ObjectItem get(int i)
    {
        Component cmp[] = PANE.getComponents();
        if (i >= 0 && cmp != null)
          if (i < cmp.length)
              return (ObjectItem) cmp[i];
        
        return null;
    }
    
    public void reActivateItem(ObjectItem item)
    {
        if (activeItem == item)
            deactivateItem();
        
        activateItem(item);
    }
    
    public final boolean deactivateItem()
    {
        if (activeItem == null)
            return true;
        
        if (!onDectivateItem(activeItem))
            {
            ObjectItem.dragto = false;
            ObjectItem.drag = false;
            return false;
            }
        
        activeItem.updateText();
        ObjectItem old = activeItem;
        activeItem = null;
        
        old.repaint();
        
        return true;
    }
    
    public final void activateItem(ObjectItem item)
    {
        if (activeItem == item)
            return;
        
        if (!deactivateItem())
            return;
        
        activeItem = item;
        
        onActivateItem(activeItem);
        
        item.repaint();
    }
    
    public void onCreateItem(ObjectItem item)  {}
    public void onActivateItem(ObjectItem item) {}
    public boolean onDectivateItem(ObjectItem item) {return true; }
    public boolean onDestroyItem(ObjectItem item) {return true; }
        
    /***************************************************************************
            BEGIN OF THE CONTROL INTERFACE IMPLEMENTATION
    ***************************************************************************/ 
    public boolean isNotNull()
    { return false; }
    
    public boolean onValidate()
    { return true; }
    
    public void setTextDirect(String text)
    {}
    
    public void setText(String text)
    {}
    
    public String getText()
    {    
        return null;
    }
    
    public void clearModify()
    { 
        _modify = false;
    }
    
    public boolean modified()
    {   
        return _modify ;
    }
    /***************************************************************************
            END OF THE CONTROL INTERFACE IMPLEMENTATION
    ***************************************************************************/
    
    public void readProperties(FastX fx)
    {
        cWFXForm h = cWFXForm.formToEmbed;
        
        FocusHandler fh = new FocusHandler(PANE, h);
        addFocusListener(fh);

    }

    public void openRelation() {}
    
    public Component self()
    {
        return this;
    }
    
    public void onDestroy()
    {
    } 

    public static class ObjectItem extends JLabel implements MouseListener, MouseMotionListener
    {
        ObjectPanel PANEL;
        
        static Color bgcolor = new Color(248,248, 248);
        
        boolean sizable = false; 
        public HashMap properties = new HashMap();
        
        private String inner_hdr = null;
        private String inner_row = "<tr>"+
                                 "<td><b><font face=Tahoma>@@(NAME)</font></b>"+
                                 "<td></td><td><font face=Tahoma>@@(VALUE)</font></td>"+
                                 "</tr>";
        private String inner_ftr = null;
        
        
        protected static boolean drag = false;
        protected static boolean dragto = false;
        protected static boolean dragwidth = false;
       
        private int omx;
        private int omy;
        
        public static final String ITEM_DEL = new String(new byte[]{1});
        public static final String PROP_DEL = new String(new byte[]{2});
        public static final String VALUE_DEL= new String(new byte[]{3});

        public ObjectItem(ObjectPanel panel)
        {
            super();
            
            PANEL = panel;
            
            setVisible(true);
            setBackground(bgcolor);           
            setSize(panel.defaultWidth, panel.defaultHeight);
            
            if (panel.defaultInnerHtml != null)
                setInnerHtml(panel.defaultInnerHtml);
            
            sizable  = panel.defaultSizable;
            
            addMouseListener(this);
            addMouseMotionListener(this);
            }
        
        
        public static Color defaultBackground()
           {
           return bgcolor;
           }
        
        public int order()
          {
          Container c = getParent();
          if (c == null)
              return -1;
          
          int i = 0;
          
          Component cmp[] = c.getComponents();
          
          for (;i<cmp.length;i++)
              if (cmp[i] == this)
                  break;
          
          if (i < cmp.length)
              return i;
          else
              return -1;
          }

        
        public String get(String prpname)
          {
          Object o = properties.get(prpname);
          return (o != null) ? o.toString() : "";
          }
        
        public void put(String prpname, String val)
         {
         properties.put(prpname,val);     
         PANEL._modify = true;
         
         if (prpname.equals("X"))
             super.setLocation(Utils.string2int(val), getLocation().y);
         else
         if (prpname.equals("Y"))
             super.setLocation(getLocation().x, Utils.string2int(val));
         else
         if (prpname.equals("W"))
             super.setSize(Utils.string2int(val), getSize().height);
         else
         if (prpname.equals("H"))
             super.setSize(getSize().width, Utils.string2int(val));
         }
        
        public void setSize(int w, int h)
         {
         super.setSize(w,h);
         properties.put("W",Integer.toString(w));
         properties.put("H",Integer.toString(h));
         updateText();
         }
        
        public void setLocation(int x, int y)
         {
         super.setLocation(x,y);
         properties.put("X",Integer.toString(x));
         properties.put("Y",Integer.toString(y));   
         }

        
        // replaces every @@(name) with the value of that property
        String repl_props(String str)
        {
            if (str==null) return str;
                    
            String 
            res = "";
                    
            int idx = 0; 
            int prev = 0;
            int len = str.length();
                    
            String prp;
                    
            for (;(prev < len) && (idx = str.indexOf("@@(", prev)) != -1;)
                  {
                  res = res+str.substring(prev, idx);
                  prev = str.indexOf(")", idx);
                  prp = str.substring(idx+3, prev );
                         
                  res = res+cApplet.defStr((String)properties.get(prp)); 
                         
                  prev++;
                  }
            if (prev < len)
                res = res+str.substring(prev, len);
                    
                    
            return res;
        }
        
        public void updateText()
        {
            String inner = repl_props((inner_hdr == null) ? "<html><body><table>" : inner_hdr);
            
            Object names[];
            String row;
            if (inner_row != null)
                {
                names = properties.keySet().toArray();
            
                if (names != null)
                   for (int i=0;i<names.length;i++)
                      {
                      row = (String)properties.get(names[i]);
                                    
                      inner += cApplet.strReplace
                                 (cApplet.strReplace(inner_row, "@@(NAME)", (String)names[i]),
                                  "@@(VALUE)", row);
                            
                       }
                }
               
            inner += repl_props((inner_ftr == null) ? "</table></body></html>" : inner_hdr);
           
            setText(inner);
            }
        
        
        protected void paintComponent(Graphics g)
           {
           int h = getHeight();

           g.setColor(getBackground());
           g.fillRoundRect(0, 0, getWidth()-1, h-1, 2, 2);
           g.setColor((PANEL.activeItem == this) ? Color.red : Color.black);
              
           super.paintComponent(g);
            
           g.setColor((PANEL.activeItem == this) ? Color.red : Color.black);
           g.drawRoundRect(0, 0, getWidth()-1, h-1, 2, 2);
           }
        

        public void setInnerHtml(String html)
        {
            inner_hdr= html;
            inner_ftr= inner_row = null;
            updateText();
        }
        
        public void setSizable(boolean sizable)
        {
            this.sizable = sizable;
        }
        
        public int paintItem(Graphics g, int line, int ypos)
           {
            
           return ypos;
           }
        
        public void mouseClicked(MouseEvent e)
        {}
        
        public void mousePressed(MouseEvent e)
        {
            int x = e.getX();
            int y = e.getY();
            

            drag = true;
            dragwidth = false;
            
            // pressing near the bottom or right edge resizes instead of moving
            if (sizable)
                if ((getHeight()-y < 14) ||
                    (dragwidth = getWidth()-x < 14))
                   dragto = true; 
            
            omx = x+getLocation().x;
            omy = y+getLocation().y;

            PANEL.activateItem(this);
        }
        
        public void mouseReleased(MouseEvent e)
        {
            dragto = false;
            drag   = false;
            
            PANEL.reActivateItem(this);
        }
        
        public void mouseEntered(MouseEvent e)
        {}
        
        public void mouseExited(MouseEvent e)
        {}
        
        public void mouseDragged(MouseEvent e)
        {
            mouseMoved(e);
        }
        
        public void mouseMoved(MouseEvent e)
           {
           if (!drag)
                return;
           
           int x = e.getX();
           int y = e.getY();
           
           if (dragto)
               {
               if (dragwidth)
                  {
                  if (x > 20)
                     {
                     x+=getLocation().x;    
                     Dimension sz = getSize();
                     setSize(sz.width+(x-omx), sz.height);
                     }
                  }
               else
                  if (y > 20)
                     {
                     y+=getLocation().y;   
                     Dimension sz = getSize();
                     setSize(sz.width, sz.height+(y-omy));
                     } 
               }
           else
               {
               x+=getLocation().x;
               y+=getLocation().y;
           
               Point p = getLocation();
           
               p.x += x - omx;
               p.y += y - omy;
           
               if (p.y >= 0)
                   setLocation(p.x,p.y);
               }
           
           omx = x;
           omy = y;
           }
        
        public void load(String prop)
        {
            String plist[] = Utils.strTokenize(prop, PROP_DEL);
            
            if (plist != null)
                for (int i=0;i<plist.length;i++)
                    {
                    String val[] = Utils.strTokenize(plist[i], VALUE_DEL);
                    
                    if (val != null && val.length >= 2 && val[0] != null)
                       put(val[0], val[1]);
                    }
            this.updateText();
        }
        
        public String store(String label)
        {
            put("X",Integer.toString(getLocation().x));
            put("Y",Integer.toString(getLocation().y));
           
            put("W",Integer.toString(getSize().width));
            put("H",Integer.toString(getSize().height));
                
            label = (label != null) ?label : "";
            
            String keyPrefix = "\u0007"+label;
            StringBuffer res = new StringBuffer();

            
            Object names[] = properties.keySet().toArray();
             
            if (names != null)
                for (int i=0;i<names.length;i++)
                  {
                  String 
                  key = (String)names[i];
                  String 
                  val = get(key);
                  
                  if (val != null)
                    {
                    res = res.append(keyPrefix).
                    append(key).append("=").
                    append(FastX.string2WEB(val));
                    }
                  }

                    
            return res.toString();   
        }
    }
    
     public static class ObjectPane extends JPanel implements MouseListener
     {
         ObjectPanel PANEL;
         static final Color LINECOLOR  = new Color(200, 200, 200);
         static final Color LINECOLOR2 = new Color(240, 240, 240);
         
         public ObjectPane(ObjectPanel panel)
           {
           PANEL = panel;
           setLayout(null);
           setBackground(Color.white);
           addMouseListener(this);
           }
        
         protected void paintComponent(Graphics g)
          {
            if (isOpaque())
               {
               g.setColor(getBackground());
               int h = this.getHeight();

               g.fillRoundRect(0, 0, getWidth(), h, 2, 2);
               }
          }
         
         public void mouseClicked(MouseEvent e)
         {}

         
         public void mousePressed(MouseEvent e)
            {
            if (e.getClickCount() > 1)
               {
               ObjectItem it = PANEL.addItem(e.getX(), e.getY());
               if (PANEL.activeItem == null)
                   PANEL.activateItem(it);
               }
            }
         
         public void mouseReleased(MouseEvent e)
         {}
         
         public void mouseEntered(MouseEvent e)
         {}
        
         public void mouseExited(MouseEvent e)
         {}
         
     }
}
