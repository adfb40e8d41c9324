/*
 * Shows one Map at a time in a null-layout panel and keeps earlier maps on a stack for going back.
 * gotoMap pushes the current map and goBack pops one; both switch through setMap, which first
 * saves the outgoing map via its controller. Static helpers fill rectangles with gradients chosen
 * by an orientation code.
 */
package lanlabex;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.util.Stack;

import javax.swing.JPanel;

public class Viewer extends JPanel {

	public Map map;
	Stack stack;
	
	public Viewer() {
		this( null );
	}
	
	public Viewer( Map aMap ) {
		stack = new Stack();
		setLayout( null );
		if ( aMap != null )
			setMap( aMap );
	}
	
	public void gotoMap( Map m ) {
		// With no map shown nothing is pushed, so a following goBack does nothing.
		if ( map != null ) stack.push( map );
		setMap( m );
	}
	
	public void goBack() {
		if ( stack.isEmpty() == false )
			setMap( (Map) stack.pop() );
	}
	
	public void setMap( Map m ) {
		if ( map != null ) { map.controller.saveMap( map ); remove( map ); }
		map = m;
		add( m );
		m.updateSize();
		repaint();
	}
	
	public static void gradientRect(Graphics2D g, int x, int y, int w, int h, Color color, int o) {
		int r = color.getRed();
		int gr = color.getGreen();
		int b = color.getBlue();
		// Each channel loses a third by integer division, e.g. (150, 90, 30) darkens to (100, 60,
		// 20).
		int diff = r/3;
		int r2 = r - diff;
		diff = gr/3;
		int g2 = gr - diff;
		diff = b/3;
		int b2 = b - diff;
		gradientRect(g,x,y,w,h,color,new Color(r2,g2,b2),o);
	}
	
	/* Vykresli s danym gradientem smerem od definovaneho barevneho rohu (o=sipka na orientaci)

	            o=-2
	              V
	      ST-------------
	      |             |
	      |             |
  o=-1  > |             | <  o=1
	      |             |
	      |             |
	      ---------------
	              ^
	            o= 2
    */
	public static void gradientRect(Graphics2D g, int x, int y, int w, int h, Color start, Color end, int o) {
		Graphics2D g2;
		// Split codes draw two halves, each fading from start to its darker shade and ignoring
		// end; -11 and -22 put start at the outer edges, 22 at the centre.
		if ( o == -11 ) {
			gradientRect(g, x, y, w/2, h, start, -1);
			gradientRect(g, x+(w/2), y, w/2, h, start, 1);
			return;
		} else if ( o == -22 ) {
			gradientRect(g, x, y, w, h/2, start, -2);
			gradientRect(g, x, y+(h/2), w, h/2, start, 2);
			return;
		} else if ( o == 22 ) {
			gradientRect(g, x, y, w, h/2, start, 2);
			gradientRect(g, x, y+(h/2), w, h/2, start, -2);
			return;
		} else
			g2 = g;
		
		Paint paint = null;
		// Negative codes put start at the top or left, positive at the bottom or right; unlisted
		// nonzero codes act like -1.
		if ( o == 2 || o == -2 ) {
			Color c1, c2;
			if ( o == 2 ) {
				c1 = end;
				c2 = start;
			} else {
				c2 = end;
				c1 = start;
			}
			paint = new GradientPaint(x, y, c1, x, y+h, c2);
		} else if ( o != 0 ) {
			Color c1, c2;
			if ( o == 1 ) {
				c1 = end;
				c2 = start;
			} else { 
				c2 = end;
				c1 = start;
			}
			paint = new GradientPaint(x, y, c1, x+w, y, c2);
		} else
			paint = start;
		if ( paint != null ) g2.setPaint(paint);
		g.fillRect(x, y, w, h);
	}
	
}
