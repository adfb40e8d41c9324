/*
 * Draggable, resizable box on a Map that holds string attributes. A press records the point and
 * marks any edge within 6 pixels for dragging. Drags move or resize the box live. On release a
 * moved box snaps to the map grid through settle, while an unmoved one without the right button is
 * opened through Map.edit. The parent must be a Map, since painting and the mouse code cast
 * getParent to Map.
 */
package lanlabex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.JPanel;

public class Entity extends JPanel implements MouseListener, MouseMotionListener {

	HashMap attributes = new HashMap();

	static final Color headerColor = new Color(168, 192, 255);
	
	/**
	 * The DRAG values are separate bits, so a corner press combines two, e.g.
	 * DRAG_LEFT|DRAG_BOTTOM = 9.
	 */
	public static final int MOVE = 0;
	
	public static final int DRAG_LEFT  = 1;
	public static final int DRAG_TOP   = 2;
	public static final int DRAG_RIGHT = 4;
	public static final int DRAG_BOTTOM = 8;
	
	/**
	 * Vztahuje se k MouseListener events
	 */
	protected int mx, my;
	protected int dragMode;
	protected boolean moved;
	
	
	public Entity()
	{
		addMouseListener(this);
		addMouseMotionListener(this);
		setVisible(true);
	}
	
	public String get( String name ) {
		return (String) attributes.get(name);
	}
	
	public void set( String name, String value ) {
		attributes.put( name, value );
	}
	
	public String getSaveString()
	{
		return null;
	}
	
	protected void paintComponent( Graphics g )
	{
		Dimension d = getSize();
		int headerHeight = (d.height > 20 ? 20 : d.height);
		g.fillRect( 0, 0, d.width, d.height );
		// Mode 22 shades two halves from headerColor alone, so Color.blue goes unused; the darker
		// shade is headerColor less a third of each channel, (112,128,170).
		Viewer.gradientRect((Graphics2D) g, 0, 0, d.width, headerHeight, headerColor, Color.blue, 22);
		if ( ((Map) getParent()).selected == this )
		{
			g.setColor( Color.red );
			g.drawRect(0,0,d.width-1,d.height-1);
			g.setColor( Color.white );
			g.drawRect(1,1,d.width-3,d.height-3);
		}
	}
	
	
	public void mouseClicked(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		moved = false;
		
		dragMode = Entity.MOVE;
		mx = e.getX();
		my = e.getY();
		
		Point l = getLocation();
		Dimension d = getSize();
		
		int w = d.width;
		int h = d.height;
		
		// On a 170x40 box, a press at (167,20) gives only DRAG_RIGHT, since |167-170| = 3.
		if ( Math.abs(mx) < 6 )
			dragMode |= Entity.DRAG_LEFT;
		if ( Math.abs(mx-w) < 6 )
			dragMode |= Entity.DRAG_RIGHT;
    	if ( Math.abs(my) < 6 )
    		dragMode |= Entity.DRAG_TOP;
    	if ( Math.abs(my-h) < 6 )
    		dragMode |= Entity.DRAG_BOTTOM;
	}

	public void settle() {
		Rectangle r = getBounds();
		Map p = (Map) getMap();
		int half = p.grid/2;
		int w = p.grid;
		// Rounds non-negative values to the nearest grid multiple, e.g. with grid 20 a width of
		// 173 becomes 180 and x 29 becomes 20.
		r.width = ((r.width + half) / w)*w;
		r.height = ((r.height + half) / w)*w;
		r.x = ((r.x + half) / w)*w;
		r.y = ((r.y + half) / w)*w;
		setBounds(r);
		Viewer v = getMap().getViewer();
		if ( v != null ) v.updateUI();
		getMap().updateSize();
	}
	
	public void getCurrentBounds( Rectangle r ) {
		getBounds( r );
		Map p = (Map) getMap();
		// Gives unzoomed units, e.g. at zoom 2 the bounds (40,60,180,40) become (20,30,90,20).
		r.x /= p.zoom;
		r.y /= p.zoom;
		r.width /= p.zoom;
		r.height /= p.zoom;
	}
	
	public void mouseReleased(MouseEvent e)
	{
		if (moved) {
			settle();
		}
		else {
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == 0)
			{
				((Map) getMap()).edit(this);
			}
		}
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
	
	public void mouseDragged(MouseEvent e)
	{
		moved = true;
		
		int x = e.getX();
		int y = e.getY();
		
		int dx = x - mx;
		int dy = y - my;
		
		boolean settleRequired = false;
		
		Point l = getLocation();
		Dimension d = getSize();
		
		// Moving and left or top resizing shift the box with the pointer, so its local position
		// stays at mx,my.
		if ( dragMode == Entity.MOVE ) {
			setLocation(l.x+dx, l.y+dy);
		}
		if ( (dragMode & Entity.DRAG_LEFT) != 0 ) {
			// A step is skipped if it would leave the box 50 wide or less, or 20 high or less.
			if (d.width-dx > 50) 
			{
				setLocation(l.x+=dx, l.y);
				setSize(d.width-=dx, d.height);
			}
		}
		if ( (dragMode & Entity.DRAG_TOP) != 0 ) {
			if (d.height-dy > 20) 
			{
				setLocation(l.x, l.y+=dy);
				setSize(d.width, d.height-=dy);
			}
		}
		if ( (dragMode & Entity.DRAG_RIGHT) != 0 ) {
			if (d.width+dx > 50)
			{
				setSize(d.width+=dx, d.height);
				settleRequired = true;
			} 		
		}
		if ( (dragMode & Entity.DRAG_BOTTOM) != 0 ) {
    		if (d.height+dy > 20) 
			{
				setSize(d.width, d.height+=dy);
				settleRequired = true;
			}
		}
		// Right or bottom resizing moves the pointer within the box, so the reference resets and
		// each dx,dy is per step; the map grows now, but snapping waits for release.
		if ( settleRequired ) {
    		mx = x;
    		my = y;
    		getMap().updateSize();
    	}
		getMap().repaint();
	}
	
	public void mouseMoved(MouseEvent e)
	{
	}
	
	public Map getMap() {
		return (Map) getParent();
	}
}
