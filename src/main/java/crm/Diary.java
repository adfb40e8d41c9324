/*
 * Shows a one-week appointment calendar. A scroll pane holds a DiaryPane grid with seven day
 * columns and 24 hour rows, a DiaryHeader with day labels and week buttons, and DiaryItem panels
 * placed on the grid by absolute position. Diary passes item creation, view loading, saving and
 * activation hooks to a DiaryController, which is the Diary itself unless another is set. An item
 * converts between times and geometry in both directions: settle places it from FROM/TO through
 * getSquare, and timeFromSize reads FROM/TO back from its position and height. At most one item is
 * active at a time. Every change of the active item goes through deactivateItem, which the
 * controller can veto, and that veto also blocks loading, saving and creating items.
 */
package crm;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;
import freelance.cWFXForm;

import graphix.Style;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import swinglance.FocusHandler;

public class Diary extends JScrollPane implements cControl, DiaryController
{
public DiaryPane	diaryPane;
public DiaryHeader	diaryHeader;
protected boolean	_ignoreModify;
protected boolean	_modify;
public boolean		isCalendar = true;
public boolean		checkCurrentDay = true;
/**
 * Never null after construction, because setController falls back to this.
 */
private DiaryController controller;
/**
 * Null when no item is selected; the hooks in activateItem and deactivateItem fire when this
 * changes.
 */
public DiaryItem	activeItem;
public Diary()
{
	getViewport().setView(diaryPane=createDiaryPane());
	setColumnHeaderView(diaryHeader=createDiaryHeader());
	controller = this;
	// Deferred so the scroll bar already has its final maximum; scrolling to a third of it lands
	// near the 8:00 row of the 24-hour grid.
	SwingUtilities.invokeLater(new Runnable()
	{
		public void run()
		{
			JScrollBar jScrollBar = getVerticalScrollBar();
			jScrollBar.setValue(jScrollBar.getMaximum()/3);
		}
	});
}
protected DiaryPane	createDiaryPane()
{
	return new DiaryPane(this);
}
/**
 * Called after diaryPane is assigned in the constructor, so the header receives the real pane.
 */
protected DiaryHeader	createDiaryHeader()
{
	return new DiaryHeader(diaryPane);
}
public Diary(cForm form, int x, int y, int width, int height)
{
	this();
	addFocusListener(new FocusHandler(this, cUniEval.getForm(form)));
	// A browse form hosts controls in its tbPane rather than its content pane.
	if (form instanceof cBrowseForm)
		((cBrowseForm)form).tbPane.add(this);
	else
		form.getContentPane().add(this);
	setLocation(x, y);
	setSize(width, height);
}
public void readProperties(FastX xProps)
{
	cWFXForm form = cWFXForm.formToEmbed;
	addFocusListener(new FocusHandler(diaryPane, form));
}
/**
 * Half-open by day: true from BEGIN's day up to, but not including, END's day.
 */
public boolean inWeekRange(ctDateTime d)
{
	return diaryPane.BEGIN.daysBefore(d)>=0 && d.daysBefore(diaryPane.END)>0;
}
/**
 * Returns the start of the week and an exclusive end seven days later, both at midnight. With
 * weekDay 1 the date moves back 6 days; with weekDay 5 it moves back 3 (2-5); with weekDay 2 it
 * stays.
 */
public ctDateTime[] weekRange(ctDateTime date)
{
	// shift back to the first day of the week (weekDay 2)
	ctDateTime d = new ctDateTime(date);
	if (date.weekDay()==1)
		d.addDays(-6);
	else
	if (date.weekDay()>2)
		d.addDays(2-date.weekDay());
	d.clearTime();
	ctDateTime end = new ctDateTime(d);
	end.addDays(7);
	return new ctDateTime[] {d, end};
}
public boolean modified()
{
	return _modify;
}
public void clearModify()
{
	_modify = false;
}
/**
 * Unlike loadView, this only moves the grid; it neither clears items nor asks the controller to
 * load.
 */
public void setTextDirect(String sTxt)
{
	diaryPane.setDate(new ctDateTime(sTxt));
}
public void setText(String sTxt)
{
	diaryPane.setDate(new ctDateTime(sTxt));
}
public String getText()
{
	return diaryPane.DATE.toString();
}
public boolean onValidate()
{
	return true;
}
public boolean isNotNull()
{
	return true;
}
public DiaryItem addItem()
{
	return controller.DiaryCreateItem(this);
}
public Component self()
{
	return this;
}
public void openRelation()
{}
public void onDestroy()
{}
/**
 * Suppressed during loadView, so items placed while loading don't mark the form changed.
 */
public void modify()
{
	if (_ignoreModify)
		return;
	_modify = true;
	cForm.modify(this);
}
/**
 * Assumes every child of the pane is a DiaryItem; returns null rather than an empty array when
 * there are none.
 */
public DiaryItem[]	getItems()
{
	Component[]	vec = diaryPane.getComponents();
	if (vec==null || vec.length==0)
		return null;
	DiaryItem[]	ret = new DiaryItem[vec.length];
	for (int i=0;i<ret.length;i++)
		ret[i] = (DiaryItem)vec[i];
	return ret;
}
public DiaryItem DiaryCreateItem(Diary pk)
{
	return new DiaryItem(pk);
}
/**
 * The default controller only moves to the date and loads no items.
 */
public boolean DiaryLoadView(Diary pk, ctDateTime fromDate)
{
	setDate(fromDate);
	return true;
}
public String DiarySaveString(Diary pk)
{
	return "";
}
public void DiaryOnActivateItem(DiaryItem pk)
{
}
public boolean DiaryOnDeactivateItem(DiaryItem pk)
{
	return true;
}
/**
 * Deactivating first means a veto leaves the current week untouched. removeAll runs before the
 * controller loads, so items of the previous week don't remain.
 */
public boolean loadView(ctDateTime date)
{
	if (!deactivateItem())
		return false;
	_ignoreModify = true;
	diaryPane.removeAll();
	setDate(date);
	boolean ret = controller.DiaryLoadView(this, date);
	_ignoreModify = false;
	diaryPane.getComponents();
	return ret;
}
/**
 * Deactivating lets the controller write back the active item's pending edits before saving, then
 * the same item is selected again. On a veto the form's save is flagged as failed and null is
 * returned.
 */
public String getSaveString()
{
	DiaryItem temp = activeItem;
	if (!deactivateItem())
	{
		cForm.savingOk = false;
		return null;
	}
	if (temp!=null)
		activateItem(temp);
	return controller.DiarySaveString(this);
}
/**
 * When nothing is active, activateItem(null) returns at once because activeItem already equals
 * null.
 */
public boolean saveFormToItem()
{
	DiaryItem temp = activeItem;
	if (!deactivateItem())
		return false;
	activateItem(temp);
	return true;
}
/**
 * Returns false only when the controller vetoes, and activeItem then stays set. Both the item and
 * the whole diary are repainted so the selection colours update.
 */
public boolean deactivateItem()
{
	if (activeItem != null)
	{
		boolean ok = controller.DiaryOnDeactivateItem(activeItem);
		if (!ok)
			return false;
		DiaryItem temp = activeItem;
		activeItem = null;
		temp.invalidate();
		temp.repaint();
		diaryPane.diary.invalidate();
		diaryPane.diary.repaint();
		return ok;
	}
	return true;
}
/**
 * Clearing activeItem without the deactivate hook makes activateItem fire DiaryOnActivateItem
 * again for an item that may already be active.
 */
public void reActivateItem(DiaryItem item)
{
	if (activeItem == item)
		activeItem = null;
	activateItem(item);
}
/**
 * Does nothing if the item is already active or the current one refuses to deactivate.
 */
public void activateItem(DiaryItem item)
{
	if (activeItem == item)
		return;
	if (!deactivateItem())
		return;
	controller.DiaryOnActivateItem(item);
	activeItem = item;
	item.invalidate();
	item.repaint();
	diaryPane.diary.invalidate();
	diaryPane.diary.repaint();
}
public void setController(DiaryController cc)
{
	controller = cc!=null ? cc : this;
}
public void setDate(ctDateTime date)
{
	diaryPane.setDate(date);
	if (diaryHeader!=null)
		diaryHeader.repaint();
}
/**
 * Uses a null layout. DW is the column width, HH the hour height and LEFT the left margin. The
 * first column after LEFT holds the time labels, so ORIGIN.x is the left edge of the first day.
 */
public static class DiaryPane extends JPanel implements MouseListener
{
public ctDateTime	DATE;
public ctDateTime	BEGIN;
public ctDateTime	END;
public Diary	diary;
public DiaryItem	replaned;
public static final Color LINECOLOR = new Color(128, 128, 160);
public static final Color LINECOLOR2 = new Color(160, 160, 192);
public int		DW = 70;
public int		HH = 40;
public int		LEFT = 4;
public Point	ORIGIN = new Point(LEFT+DW, 0);
public Dimension	SQUARE = new Dimension(DW, HH);
public Color	CURRENTDAY = new Color(232, 240, 255);
public DiaryPane(Diary pk)
{
	setSize(LEFT+7*DW, 24*HH);
	diary = pk;
	Dimension d;
	// Preferred width covers the time column plus seven days; with the defaults that is 4+8*70=564
	// by 24*40=960 pixels.
	setPreferredSize(d=new Dimension(LEFT+8*DW, 24*HH));
	setMinimumSize(d);
	setMaximumSize(d);
	setFont(cApplet.instance().getFont());
	setLayout(null);
	// Must come after diary is assigned, because setDate calls diary.weekRange.
	setDate(null);
	addMouseListener(this);
}
/**
 * ORIGIN and the fixed sizes are computed from DW, HH and LEFT, so they must be refreshed after
 * those change.
 */
public void updateORIGIN()
{
	ORIGIN.x = LEFT+DW;
	ORIGIN.y = 0;
	Dimension d;
	setPreferredSize(d=new Dimension(LEFT+8*DW, 24*HH));
	setMinimumSize(d);
	setMaximumSize(d);
}
public Point	getOrigin()
{
	return ORIGIN;
}
/**
 * Returns null when the item cannot be drawn in this week: it spans two days, it ends before it
 * starts, or (with checkCurrentDay) its day lies outside BEGIN..END. Example with height 960:
 * 9:30–10:30 on BEGIN+2 gives y1=570*960/1440=380, y2=420, x1=2*70+74=214, so the result is (216,
 * 380, 67, 41).
 */
public Rectangle	getSquare(DiaryItem item)
{
	ctDateTime from = item.FROM;
	ctDateTime to = item.TO;
	ctDateTime min = new ctDateTime(from);
	min.clearTime();
	if (from==null)
		return null;
	// An open-ended item is drawn as one hour long.
	if (to==null)
		to = new ctDateTime(from).addTime(1, 0, 0);
	if (to.daysBefore(from)>0)
		return null;
	if (from.daysBefore(to)>0)
		return null;
	if (diary.checkCurrentDay && min.daysBefore(BEGIN)>0)
		return null;
	if (diary.checkCurrentDay && END.daysBefore(min)>=0)
		return null;
	int cellHeight = getHeight()-ORIGIN.y;
	int x1 = (int)BEGIN.daysBefore(from)*DW + ORIGIN.x;
	int y1 = (60*from.hour()+from.minute())*cellHeight/(24*60) + ORIGIN.y;
	int y2 = (60*to.hour()+to.minute())*cellHeight/(24*60) + ORIGIN.y;
	if (y2<y1)
		return null;
	return new Rectangle(x1+2, y1, DW-3, (y2-y1)+1);
}
public Dimension	getSquare()
{
	return SQUARE;
}
public int HEIGHT()
{
	return getSize().height-ORIGIN.y;
}
/**
 * Null means today. Items are settled again only when the week start actually moves, which hides
 * those outside the new week as 0×0 panels.
 */
public void setDate(ctDateTime date)
{
	ctDateTime oldBEGIN = BEGIN;
	DATE = date!=null ? date : ctDateTime.today();
	ctDateTime[] range = diary.weekRange(DATE);
	BEGIN = range[0];
	END = range[1];
	if (oldBEGIN==null || oldBEGIN.daysBefore(BEGIN)>0 || BEGIN.daysBefore(oldBEGIN)>0)
	{
		Component[] vec = getComponents();
		if (vec!=null)
			for (int i=0;i<vec.length;i++)
				((DiaryItem)vec[i]).settle();
	}
	repaint();
}
protected void paintComponent(Graphics g)
{
	ctDateTime today = ctDateTime.today();
	g.setColor(Color.WHITE);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(Color.BLACK);
	if (BEGIN == null)
		BEGIN = ctDateTime.today();
	int h = getHeight();
	int w = getWidth();

	// draw time
	int top = 4;
	int left = LEFT+4;
	// Each label sits just below its hour line, at baseline top+i*HH.
	for (int i=1;i<24;i++)
		g.drawString(""+i+":00", left, top+i*HH);
	// draw current day
	int cd = (int)BEGIN.daysBefore(today);
	if (cd>=0 && cd<7 && diary.isCalendar)
	{
		cd++;
		g.setColor(CURRENTDAY);
		g.fillRect(LEFT+cd*DW, 0, DW, h);
	}
	// draw table
	g.setColor(LINECOLOR);
	for (int i=1;i<24;i++)
		g.drawLine(LEFT+DW, i*HH, w, i*HH);
	// Eight vertical lines bound the time column and the seven day columns.
	for (int i=1;i<9;i++)
		g.drawLine(LEFT+i*DW, 0, LEFT+i*DW, h);
	g.drawLine(LEFT+DW, h, w, h);
	g.drawLine(LEFT+DW, 0, LEFT+DW, h);
	g.setColor(LINECOLOR2);
	int hh2 = HH/2;
	// Lighter lines mark each half hour.
	for (int i=0;i<24;i++)
		g.drawLine(LEFT+DW+2, hh2+i*HH, w, hh2+i*HH);
}
public void mouseClicked(MouseEvent e)
{
}
/**
 * Converts the click to a time snapped down to 5 minutes, plus a day column. Example with HEIGHT
 * 960: py=380 gives 380*1440/960=570, which is 9:30, and px=250 gives (250-74)/70=2, the third
 * day. In calendar mode, columns past the seventh are rejected.
 */
protected DiaryItem createItemAt(int px, int py, DiaryItem source)
{
	if (!diary.deactivateItem())
		return null;
	int minute = py*24*60/HEIGHT();
	minute = minute/5*5;
	int xx = px - ORIGIN.x;
	xx = xx / DW;
	if (xx>=7 && diary.isCalendar)
		return null;
	DiaryItem item;
	// A pending replaned item is reused for a plain click, but a drag drop gets a fresh item.
	// Either way replaned leaves the pane, and the chosen item is put at index 0 so it is on top.
	if (replaned!=null)
	{
		item = source==null ? replaned : diary.addItem();
		remove(replaned);
		add(item, 0);
		replaned = null;
		diary.activeItem = null;
	}
	else
		item = diary.addItem();
	ctDateTime fr = new ctDateTime(BEGIN).addDays(xx);
	fr.addTime(0, minute, 0);
	item.FROM = fr;
	ctDateTime to = new ctDateTime(fr);
	to.addTime(1, 0, 0);
	// If one hour would cross midnight, the end is clamped to 23:59. If less than 30 minutes would
	// remain, the start moves to 23:29. Example: a click at 23:40 gives 23:40–23:59, which is 19
	// minutes, so the start becomes 23:29.
	if (fr.daysBefore(to)>0)
	{
		to = new ctDateTime(fr);
		to.clearTime();
		to.addTime(23, 59, 0);
		if (fr.secondsBefore(to)<30*60)
		{
			fr.clearTime();
			fr.addTime(23, 29, 0);
		}
	}
	item.TO = to;
	// Position from times, times from position (applying timeUnit and timeMin), then position
	// again from the snapped times.
	item.settle();
	item.timeFromSize();
	item.settle();
	diary.activateItem(item);
	return item;
}
/**
 * The first child in z-order wins; hidden 0×0 items can never match.
 */
public DiaryItem	itemAtPoint(int x, int y)
{
	Component[] vec = getComponents();
	if (vec!=null)
		for (int i=0;i<vec.length;i++)
		{
			Rectangle r = vec[i].getBounds();
			if (x>=r.x && y>=r.y && x<r.x+r.width && y<r.y+r.height)
				return (DiaryItem)vec[i];
		}
	return null;
}
public void mousePressed(MouseEvent e)
{
	if (e.getClickCount()>1)
		createItemAt(e.getX(), e.getY(), null);
}
public void mouseReleased(MouseEvent e)
{
	mouseReleased(e.getX(), e.getY());
}
/**
 * Only right-button drags dropped on empty grid count. The new item copies the source's properties
 * and then offers a menu. The first entry needs no action because the copy already exists; the
 * second marks the source deleted, so it is greyed and saved with the _del flag.
 */
public void mouseReleased(int mx, int my)
{
	if (DiaryItem.draggedItem==null || !DiaryItem.draggedItem.dragRight)
	{
		DiaryItem.draggedItem = null;
		return;
	}
	DiaryItem source = DiaryItem.draggedItem;
	if (itemAtPoint(mx, my) != null)
		return;
	DiaryItem item = createItemAt(mx, my, DiaryItem.draggedItem);
	if (item != null)
	{
		item.readFrom(DiaryItem.draggedItem);
		diary.reActivateItem(item);
		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem("Kopírovat položku"));
		JMenuItem mitem = new JMenuItem("Přesunout položku");
		menu.add(mitem);
		mitem.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				source.deleted = true;
			}
		});
		menu.show(this, mx, my);
	}
	DiaryItem.draggedItem = null;
}
public void mouseEntered(MouseEvent e)
{
}
public void mouseExited(MouseEvent e)
{
}
}
/**
 * One appointment. Its editable values live in properties under the comma-separated names in
 * propList, and those same names drive form transfer and saving.
 */
public static class DiaryItem extends JPanel implements MouseListener, MouseMotionListener
{
public DiaryPane	diaryPane;
public ctDateTime	FROM;
public ctDateTime	TO;
public Color	TITLECOLOR2 = new Color(192, 192, 255);
public Color	TITLECOLOR = new Color(248, 248, 255);
public Font	TITLEFONT;
/**
 * timeUnit 0 means no snapping. timeMin is the least length in minutes enforced by timeFromSize.
 */
public int	timeUnit = 0;
public int	timeMin;
public boolean	deleted;
public HashMap	properties = new HashMap();
public String	propList;
public Color	COLOR = new Color(224, 224, 255);
public Color	COLOR2 = new Color(255, 255, 255);
/**
 * Constructing an item adds it to the pane, on top, and places it. The pane must already exist on
 * the Diary.
 */
public DiaryItem(Diary pk)
{
	diaryPane = pk.diaryPane;

	Font f = cApplet.instance().getFont();
	setFont(new Font(f.getName(), Font.PLAIN, 11));
	TITLEFONT = new Font(f.getName(), Font.BOLD, 11);

	FROM = ctDateTime.now();
	TO = new ctDateTime(FROM).addTime(1, 0, 0);
	diaryPane.add(this, 0);
	this.setVisible(true);
	this.setPreferredSize(diaryPane.getSquare());
	this.setMinimumSize(diaryPane.getSquare());
	settle();
	addMouseListener(this);
	addMouseMotionListener(this);
}
/**
 * Stretches TO so the item lasts at least 30 minutes; for example 10:00–10:10 is 600 s short of
 * 1800, so TO gains 1200 s and becomes 10:30. Items not drawable this week shrink to 0×0 and do
 * not mark the diary modified.
 */
public void settle()
{
	int sec = (int)FROM.secondsBefore(TO);
	if (sec<30*60)
		TO.addTime(0, 0, 30*60-sec);
	Rectangle r = diaryPane.getSquare(this);
	if (r==null)
	{
		setSize(0, 0);
		setLocation(0, 0);
		return;
	}
	diaryPane.diary.modify();
	setSize(r.width, r.height);
	setLocation(r.x, r.y);
}
public boolean belongsTo(DiaryItem di)
{
	return false;
}
public static Color belongsColor = new Color(0, 0, 255);
public String	get(String id)
{
	return cApplet.defStr((String)properties.get(id));
}
public void	put(String id, String val)
{
	properties.put(id, val);
}
public void writeToForm(cUniEval form)
{
	String[] vec = cApplet.strTokenize(propList, ",");
	if (vec!=null)
		for (int i=0;i<vec.length;i++)
			form.setText(vec[i], get(vec[i]));
}
public void clearForm(cUniEval form)
{
	String[] vec = cApplet.strTokenize(propList, ",");
	if (vec!=null)
		for (int i=0;i<vec.length;i++)
			form.setText(vec[i], "");
}
public void readFromForm(cUniEval form)
{
	String[] vec = cApplet.strTokenize(propList, ",");
	if (vec!=null)
		for (int i=0;i<vec.length;i++)
			put(vec[i], form.getText(vec[i]));
	diaryPane.diary.modify();
	repaint();
}
public void readFrom(DiaryItem form)
{
	String[] vec = cApplet.strTokenize(propList, ",");
	if (vec!=null)
		for (int i=0;i<vec.length;i++)
			put(vec[i], form.get(vec[i]));
	diaryPane.diary.modify();
	repaint();
}
/**
 * Concatenates one par2WEB pair per name in propList, each named prefix plus that name, and adds
 * prefix_del=A for a deleted item.
 */
public String getSaveString(String prefix)
{
	String[] vec = cApplet.strTokenize(propList, ",");
	String ret = "";
	if (vec!=null)
		for (int i=0;i<vec.length;i++)
			ret += cUniEval.par2WEB(prefix+vec[i], get(vec[i]));
	if (deleted)
		ret += cUniEval.par2WEB(prefix+"_del", "A");
	return ret;
}
public static Color bgColor = new Color(255, 255, 255, 128);
public static Color bgColorSel = new Color(255, 255, 0, 128);
public static Color bgColorBelongs = new Color(192, 192, 255, 128);
public static Color bgColorDel = new Color(160, 160, 160, 128);
protected Color getBGColor()
{
	return bgColor;
}
/**
 * Background precedence is deleted, then active, then belongsTo, then getBGColor. The top 16
 * pixels carry a gradient title with the start time.
 */
protected void paintComponent(Graphics g)
{
	int w = getWidth();
	int h = getHeight();
	DiaryItem activeItem = diaryPane.diary.activeItem;
	boolean belongs = activeItem!=null ? activeItem.belongsTo(this) : false;
	if (deleted)
		g.setColor(bgColorDel);
	else
	if (activeItem == this)
		g.setColor(bgColorSel);
	else
	if (belongs)
		g.setColor(bgColorBelongs);
	else
		g.setColor(getBGColor());
	g.fillRect(0, 0, w, h);
	g.setColor(TITLECOLOR);
	Style.gradientRect((Graphics2D)g, 0, 0, getWidth(), 16, TITLECOLOR, TITLECOLOR2, -2);
	if (activeItem == this)
		g.setColor(Color.red);
	else
	if (belongs)
		g.setColor(belongsColor);
	else
		g.setColor(Color.black);
	g.drawRoundRect(0, 0, getWidth()-1, h-1, 2, 2);
	g.setColor(Color.BLACK);
	paintItem(g, 17);
	g.setColor(Color.BLACK);
	String sMinute = Integer.toString(FROM.minute());
	// Pads one-digit minutes, so 9:5 is shown as 9:05.
	if (sMinute.length()==1)
		sMinute = "0" + sMinute;
	g.setFont(TITLEFONT);
	g.drawString(""+FROM.hour()+":"+sMinute+getSubtitle(), 3, 12);
}
protected String getSubtitle()
{
	return "";
}
public void paintItem(Graphics g, int top)
{
}
public static DiaryItem draggedItem;
public void mouseClicked(MouseEvent e)
{
}
public boolean dragRight;
/**
 * A press within 14 pixels of the bottom edge starts a resize, anywhere else a move. lastY is kept
 * in pane coordinates. Pressing the active item deactivates and reactivates it, so the controller
 * hooks fire again.
 */
public void mousePressed(MouseEvent e)
{
	int y = e.getY();
	dragRight = cUniEval.rClk(e);
	DiaryItem.draggedItem = this;
	drag = true;
	if (getHeight()-y<14)
		dragto = true;
	lastY = y + getLocation().y;
	if (diaryPane.diary.activeItem == this)
		diaryPane.diary.deactivateItem();
	diaryPane.diary.activateItem(this);
}
/**
 * A right drag is passed to the pane in pane coordinates. Otherwise settle snaps the panel back
 * onto the grid from its dragged times.
 */
public void mouseReleased(MouseEvent e)
{
	if (drag && dragRight)
	{
		Point p = getLocation();
		diaryPane.mouseReleased(e.getX()+p.x, e.getY()+p.y);
		dragRight = false;
		dragto = false;
		drag = false;
		DiaryItem.draggedItem = null;
		return;
	}
	settle();
	dragRight = false;
	dragto = false;
	drag = false;
	DiaryItem.draggedItem = null;
	diaryPane.diary.reActivateItem(this);
}
public void mouseEntered(MouseEvent e)
{
}
public void mouseExited(MouseEvent e)
{
}
public boolean drag;
public boolean dragto;
private int lastY;
/**
 * Resizing only applies while the pointer is more than 20 pixels below the item's top. Moving only
 * applies while the item stays inside the pane vertically. The pointer's column then shifts FROM
 * and TO by whole days, but never outside BEGIN..END.
 */
public void mouseDragged(MouseEvent e)
{
	if (dragRight)
		return;
	int y = e.getY();
	if (dragto)
	{
		if (y>20)
		{
			y += getLocation().y;
			Dimension d = getSize();
			setSize(d.width, d.height+y-lastY);
			timeFromSize();
		}
	}
	else
	{
		y += getLocation().y;
		Point p = getLocation();
		p.y += y-lastY;
		if (p.y>=diaryPane.ORIGIN.y && p.y+getSize().height<diaryPane.getSize().height)
		{
			setLocation(p.x, p.y);
			timeFromSize();
		}
	}
	lastY = y;

	// Pane x of the pointer; x=250 maps to column (250-74)/70=2.
	int days = e.getX()+getLocation().x - diaryPane.ORIGIN.x;
	days /= diaryPane.DW;
	ctDateTime date = new ctDateTime(diaryPane.BEGIN);
	date.addDays(days);
	int ddays = (int)FROM.daysBefore(date);
	if (ddays != 0)
	{
		if (date.daysBefore(diaryPane.END)>0 && diaryPane.BEGIN.daysBefore(date)>=0)
		{
			FROM.addDays(ddays);
			TO.addDays(ddays);
			settle();
		}
	}
}
/**
 * A non-zero begin time pushes an earlier start up to it and keeps the duration. A non-zero end
 * time then steps the item back by timeUnit minutes, at most 20 times, until TO is no later than
 * the end; with timeUnit 0 it cannot move. Example: end 17:00, TO 17:30, unit 15 gives two steps.
 */
protected void checkTimeConstraints(int begH, int begM, int endH, int endM)
{
	if ((begH!=0 || begM!=0) && FROM.hour()*3600+FROM.minute()*60<begH*3600+begM*60)
	{
		int dur = (int)FROM.secondsBefore(TO);
		FROM.clearTime();
		FROM.addTime(begH, begM, 0);
		TO.clearTime();
		TO.addTime(begH, begM, dur);
	}
	if (endH!=0 || endM!=0)
	{
		ctDateTime endDate = new ctDateTime(FROM);
		endDate.clearTime();
		endDate.addTime(endH, endM, 0);
		for (int cnt=20; endDate.secondsBefore(TO)>0 && cnt>0; cnt--)
		{
			FROM.addTime(0, -timeUnit, 0);
			TO.addTime(0, -timeUnit, 0);
		}
	}
}
/**
 * Start is taken from the top pixel and capped at 23:30; end is taken from the bottom pixel. Both
 * are snapped to timeUnit, then the end is held at least timeMin after the start. Example with
 * height 960: y=380 and height 41 give 570 and (420*1440/960)=630, so 9:30–10:30.
 */
public void timeFromSize()
{
	int height = diaryPane.HEIGHT();
	int y = getLocation().y - diaryPane.ORIGIN.y;
	int minute = y*24*60/height;
	FROM.clearTime();
	if (minute>=23*60+30)
		minute = 23*60+30;
	if (timeUnit != 0)
		minute = minute/timeUnit*timeUnit;
	FROM.addTime(0, minute, 0);
	int minfrom = minute;
	minute = (y+getSize().height-1)*24*60/height;
	// min delka polozky je pulhodina
	if (minute<30)
		minute = 30;
	TO.clearTime();
	if (timeUnit != 0)
		minute = minute/timeUnit*timeUnit;
	if (minute-minfrom < timeMin)
		minute = minfrom+timeMin;
	TO.addTime(0, minute, 0);
	diaryPane.diary.modify();
}
public void mouseMoved(MouseEvent e)
{
}
public String	getSaveString()
{
	return null;
}
}
/**
 * Uses the pane's LEFT and DW so its labels and lines line up with the grid columns below.
 */
public static class DiaryHeader extends JPanel
{
protected DiaryPane	diaryPane;
public DiaryHeader(DiaryPane aDiaryPane)
{
	diaryPane = aDiaryPane;
	Dimension size = getMinimumSize();
	size.height = 24;
	setLayout(null);
	setMinimumSize(size);
	setPreferredSize(size);
	setFont(cApplet.instance().getFont());
	Mover mv;
	add(mv=new Mover(diaryPane, Mover.TYPE_PWEEK));
	mv.setLocation(2, 2);
	add(mv=new Mover(diaryPane, Mover.TYPE_NWEEK));
	mv.setLocation(22, 2);
}
/**
 * Goes through loadView, so an active item's veto and the controller's loading both apply to week
 * navigation.
 */
protected void movePrev()
{
	diaryPane.diary.loadView(new ctDateTime(diaryPane.DATE.addDays(-7)));
}
protected void moveNext()
{
	diaryPane.diary.loadView(new ctDateTime(diaryPane.DATE.addDays(7)));
}
private static final String[] dn=new String[] {"Po", "Út", "St", "Čt", "Pá", "So", "Ne"};
protected void paintComponent(Graphics g)
{
	if (isOpaque())
	{
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
	g.setColor(Color.BLACK);
	if (diaryPane.BEGIN == null)
		diaryPane.BEGIN = ctDateTime.today();
	int h = getHeight();
	int w = getWidth();

	int left = diaryPane.LEFT;
	int top = getSize().height;
	g.drawString(""+diaryPane.BEGIN.year(), 45, 17);

	ctDateTime date = new ctDateTime(diaryPane.BEGIN);
	String s;
	int dw = diaryPane.DW;
	int dd = dw/5;
	for (int i=1;i<=7;i++)
	{
		// The labels start from BEGIN, which weekRange always sets to a weekDay 2 date, so dn[0]
		// matches the first column.
		s = dn[i-1]+"  "+date.day()+"."+date.month()+".";
		g.drawString(s, left+dd+i*dw, top-4);
		date = date.addDays(1);
	}
	g.setColor(DiaryPane.LINECOLOR);
	for (int i=1;i<9;i++)
		g.drawLine(left+i*dw, 0, left+i*dw, h);
	g.drawLine(0, top-1, getSize().width, top-1);
}
class Mover extends JButton implements ActionListener
{
Image		image;
static final int TYPE_NWEEK = 0;
static final int TYPE_PWEEK = 1;
static final int TYPE_NMONTH = 2;
static final int TYPE_PMONTH = 3;
static final int TYPE_NYEAR = 4;
static final int TYPE_PYEAR = 5;
int	TYPE;
public Mover(DiaryPane pk, int aTYPE)
{
	TYPE = aTYPE;
	diaryPane = pk;
	// Odd types step backwards and get the previous icon; even types step forwards.
	if (aTYPE%2==1)
		image = cApplet.instance().resImage("iPrev");
	else
		image = cApplet.instance().resImage("iNext");
	Dimension size = new Dimension(20,20);
	setMinimumSize(size);
	setSize(size);
	setMaximumSize(size);
	setPreferredSize(size);
	setIcon(new ImageIcon(image));
	addActionListener(this);
}
public void actionPerformed(ActionEvent e)
{
	// The form first checks for and saves pending changes; if that fails, the diary stays on the
	// current week.
	if (!cUniEval.getForm(diaryPane.diary).checkModifyAndSave())
		return;
	if (TYPE == TYPE_NWEEK)
		moveNext();
	else
	if (TYPE == TYPE_PWEEK)
		movePrev();
}
}
}
}
