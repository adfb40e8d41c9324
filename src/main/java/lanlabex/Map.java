/*
 * Null-layout panel holding Entity boxes over a grid. Dragging pans it, the wheel zooms it and a
 * double click creates an entity, with at most one entity in editing at a time. Creation and
 * editing go through the Controller, and edit first saves the current entity, not switching if
 * that save is refused. Zoom levels 1 to 4 scale the children and the grid together.
 */
package lanlabex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

public class Map extends JPanel implements MouseListener, MouseWheelListener, MouseMotionListener {

	public int defaultWidth = 85;
	public int defaultHeight = 20;
	
	protected Controller controller;
	
	public Entity selected;
	public Entity editing;
	
	public static final int BASE_GRID = 10;
	/**
	 * Kept equal to BASE_GRID times zoom; setZoom updates both.
	 */
	public int grid = Map.BASE_GRID*2;
	public int zoom = 2;
	
	static final Color lineColor = new Color(224,224,255);
	
	// last mouse x,y
	int mx,my;
	
	public Map( Controller aController )
	{
		setLayout( null );
		controller = aController;
		addMouseListener( this );
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}
	
	public void updateSize() {
		// With a null layout the size is set here from getPreferredSize whenever children change.
		setSize( getPreferredSize() );
	}
	
	public Viewer getViewer()
	{
		Container c = getParent();
		while( c != null && ! (c instanceof Viewer) )
		{
			c = c.getParent();
		}
		// Null when no Viewer encloses the map; setZoom needs one.
		return (Viewer) c;
	}
	
	public void edit( Entity holder )
	{
		// If the Controller refuses to save the current entity, holder is not opened and editing
		// stays as it was.
		if ( saveEdit() )
		{
			controller.edit( holder );
			editing = holder;
		}
	}
	
	/*
	 * Edituje bez ohledu na
	 * to co se drive posloucha
	 *
	*/
	public void doEdit( Entity holder )
	{
		controller.edit( holder );
		editing = holder;	
	}
	
	public boolean saveEdit()
	{
		if ( editing != null ) 
		{
			if ( !controller.saveEdit( editing ) ) return false;
			repaint();
			editing = null;
		}
		return true;
	}
	
	public Dimension getPreferredSize()
	{
		Dimension defaultDim = super.getPreferredSize();
		
		Component[] e = getComponents();
		if ( e != null )
		{
			Rectangle r;
			int maxw = 1000;
			int maxh = 1000;
			r = new Rectangle();
			for( int i = 0; i < e.length; i ++ )
			{
				e[i].getBounds( r );
				
				int ww = r.x + r.width;
				if ( ww > maxw ) maxw = ww;
				
				int hh = r.y + r.height;
				if ( hh > maxh ) maxh = hh;
			}
			// Extents are at least 1000 plus a 100 margin; an entity at x 1200 with width 180
			// gives width 1480.
			if ( defaultDim.width < (maxw+100) )
				defaultDim.width = maxw+100;
			if ( defaultDim.height < (maxh+100 ))
				defaultDim.height = maxh+100;

		}
		return defaultDim;
	}
	
	public void setZoom( int aZoom )
	{
		// Levels outside 1 to 4 are ignored, so extra wheel turns do nothing.
		if ( aZoom < 1 || aZoom > 4 ) return;
		
		grid = Map.BASE_GRID*aZoom;
		
		Dimension d = getViewer().getSize();
		Point p = getLocation();
		
		int pmx, pmy;
		// The viewer's centre in unzoomed map units: for an 800x600 viewer and the map at
		// (-200,-100) at zoom 2 this is (300,200), and zoom 3 moves the map to (-500,-300) to keep
		// it centred.
		pmx = ((d.width/2) - p.x)/zoom;
		pmy = ((d.height/2) - p.y)/zoom;
		
		p.x = (-aZoom)*pmx + (d.width/2);
		p.y = (-aZoom)*pmy + (d.height/2);
		
		setLocation( p.x, p.y );
		resizeTo( aZoom );
		repaint();
		
		// Assigned last because resizeTo scales from the old zoom; grid changed earlier so settle
		// snaps to the new spacing.
		zoom = aZoom;
	}
	
	/**
	 * Zkopiruje ze zoom do aZoom a provede
	 * set All bounds
	 */
	protected void resizeTo( int aZoom )
	{
		Rectangle r = new Rectangle();
		Component[] e = getComponents();
		if ( e != null )
		{
			for( int i = 0; i < e.length; i ++ )
			{
				e[i].getBounds( r );
				// Multiplying before dividing keeps precision, e.g. width 180 from zoom 2 to 3
				// gives 270. Each child must be an Entity.
				r.x = r.x*aZoom/zoom;
				r.y = r.y*aZoom/zoom;
				r.width = r.width*aZoom/zoom;
				r.height = r.height*aZoom/zoom;
				e[i].setBounds( r );
				
				((Entity) e[i]).settle();
			}
		}
		updateSize();
	}
	
	protected void paintComponent( Graphics g )
	{
		Dimension d = getSize();
		g.setColor( Color.white );
		g.fillRect( 0,0, d.width, d.height );
		g.setColor( lineColor );
		
		int h = d.height;
		for( int x = 0; x < d.width; x+=grid )
		{
			g.drawLine(x,0,x, h );
		}
		int w = d.width;
		for( int y = 0; y < d.height; y+=grid )
		{
			g.drawLine(0,y,w,y);
		}
	}
	
	public void addToMap( Entity e, int x, int y )
	{
		e.setLocation( x, y );
		// At zoom 2 the default size is 170x40, which settle then snaps.
		e.setSize( defaultWidth*zoom, defaultHeight*zoom );
		add( e );
		e.settle();
		updateSize();
	}
	
	public Entity createEntityAt( int x, int y )
	{
		// Returns null without creating anything if the current edit cannot be saved.
		if ( !saveEdit() ) return null;
			
		Entity e = controller.createEntity();
		addToMap( e, x, y );
		edit( e );
		return e;
	}
	
	
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		if ( e.getSource() == this )
		{
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
				// Stored in parent coordinates because the map itself moves while dragging.
				mx = e.getX() + getLocation().x;
				my = e.getY() + getLocation().y;
			}
		}
	}
	
	public void mouseReleased(MouseEvent e)
	{
		if ( e.getSource() == this )
		{
			// Only a double click without the right button creates; selected becomes null if
			// creation is refused.
			if ( e.getClickCount() > 1 &&
			 ((e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) )
			{
				selected = createEntityAt( e.getX(), e.getY() );
				if ( selected != null ) selected.repaint();
			}
		}
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
	
	
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Negative rotation raises the zoom by one level.
		int rot = -e.getWheelRotation();
		setZoom(zoom+rot);
	}
	
	
	public void mouseDragged(MouseEvent e)
	{
		Point l = getLocation();
		
		int x = e.getX() + l.x;
		int y = e.getY() + l.y;
		
		// Pans by the pointer's movement since the last event.
		if ( my != y )
		{
			l.y -= (my - y);
			my = y;
		}
		if ( mx != x ) 
		{
			l.x -= (mx - x);
			mx = x;
		}
		setLocation( l.x, l.y );
	}
	
	public void mouseMoved(MouseEvent e)
	{
		
	}
	
}
