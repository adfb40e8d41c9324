/*
 * Shows a photo for the current row of a browse grid and lets the user upload or list photos for
 * it. The panel registers itself as the grid's controller, and both iOnScrollTo and setVisible
 * call showImage. showImage hands the KEY_COLUMN value to ImgPanel, which builds a file name,
 * loads the image from the server and fits it to the panel. The TB toolbar shows the loaded URL
 * and, when access is granted, offers upload, gallery and zoom buttons that act on the same key.
 * The panel height comes from the static VH, which all instances share.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cEdit;
import freelance.cUniEval;
import freelance.iBrowseController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ImageToolbar extends JPanel implements iBrowseController
{
	String ACM;
	cBrowse  __b;
  public ImgPanel imagePanel;
	TB  tb;

	public String KEY_COLUMN="KOD";

	/**
	 * Each "-" press lowers it by 30 while it is above 100, and each "+" raises it by 30 while it
	 * is below 1000. Starting from 350, it therefore ranges from 80 to 1010.
	 */
	static int VH=350;
	
	public ImageToolbar(cBrowse b,String FCO_PREFIX,String ACM)
	{
		this.ACM = ACM;
		__b = b;

		setLayout(new BorderLayout());

		b.setController(this);
		add(tb = new TB(),BorderLayout.NORTH);
		add(imagePanel = new ImgPanel(FCO_PREFIX,tb.URL),BorderLayout.CENTER);
	}

	/**
	 * All three size methods keep the width chosen by the layout but force the height to VH.
	 */
	public Dimension getMinimumSize()
	{
		Dimension D = super.getMinimumSize();
		D.height = VH;
		return D;
	}			
	public Dimension getPreferredSize()
	{
		Dimension D = super.getPreferredSize();
		D.height = VH;
		return D;
	}			
	public Dimension getMaximumSize()
	{
		Dimension D = super.getMaximumSize();
		D.height = VH;
		return D;
	}			

	/**
	 * Showing the panel reloads the image, because iOnScrollTo ignores row changes while the panel
	 * is hidden.
	 */
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		if (flag == true)
		{
			showImage();
			doLayout();
			updateUI();
		}
	}	
	
	/**
	 * Places its controls at fixed pixel positions. The action buttons exist only when ACM is null
	 * or granted; otherwise only the read-only URL field is shown.
	 */
	class TB extends JPanel implements ActionListener
	{
		cEdit URL;
		JButton SAVE;
		JButton ADD;
		JButton LIST;
		JButton HP;
		JButton HM;
		
		public TB()
		{
			setLayout(null);
			JLabel l;
			add(l = new JLabel("URL:")); l.setBounds(2,2,35,21);
			add(URL = new cEdit());      	URL.setBounds(39,2,301,21);
			URL.setEditable(false);
			if (ACM == null || cJunoEval.acmGranted(ACM))
			{
				add(SAVE = new JButton("Uložit fotografii k záznamu...")); 	SAVE.addActionListener(this); 	SAVE.setBounds(342,2,210,21);
				add(ADD = new JButton("Přidat další..."));                  ADD.addActionListener(this);    ADD.setBounds(552,2,120,21);
				add(LIST = new JButton("Zobrazit vše..."));                 LIST.addActionListener(this);    LIST.setBounds(672,2,120,21);
				HP = new JButton("+");                                      HP.setToolTipText("Zvětšit náhled");  HP.addActionListener(this); Insets I = HP.getMargin(); I.right = 0; I.left = 0; HP.setMargin(I);
				HM = new JButton("-");                                      HM.addActionListener(this);    HM.setToolTipText("Zmenšit náhled");   I = HP.getMargin(); I.right = 0; I.left = 0; HM.setMargin(I);
				add(HP); HP.setBounds(793,2,21,21);
				add(HM); HM.setBounds(814,2,21,21);
			}
		}

		/**
		 * Every action derives the target file name from the current row's key. SAVE uploads a
		 * JPEG under that name and reloads the preview.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object S = e.getSource();
			if (S == SAVE)
			{
				String s = imagePanel.getFileName(__b.getNamedColText(KEY_COLUMN));
				if (s != null)
				{
					cDokEval.FCO_uploadFile("jpg",s);
					showImage();
				}
			}
	    else if (S == ADD)
	    {
	    	String s = imagePanel.getFileName(__b.getNamedColText(KEY_COLUMN));
	    	if (s == null) return;
    		// including path
    		int i = s.lastIndexOf('/');
    		int j = s.lastIndexOf('\\');
    		// The split uses whichever separator comes last: for "photos/A_1.jpg" the path is
    		// "photos" and the original name is "A_1.jpg". The gallery service receives both and
    		// returns the file name used for the upload.
    		if (i == -1 || j > i) i = j;
    		String path = s.substring(0,i);
    		s = s.substring(i+1,s.length());
    		FastX.XRESULT r = cApplet.fastX().DX("gallery_mgr.xr",cUniEval.par("_act","new")+cUniEval.par("path",path)+cUniEval.par("orig",s));
    		if (r != null)
    		{
    			cDokEval.FCO_uploadFile("jpg",r.data);
    			showImage();
    		}
	    }
	    else if (S == LIST)
	    {
	    	// LIST sends the same path and name split, but opens the gallery listing in a viewer
	    	// instead of uploading.
	    	String s = imagePanel.getFileName(__b.getNamedColText(KEY_COLUMN)); 
	    	if (s == null) return;
    		// including path
    		int i = s.lastIndexOf('/');
    		int j = s.lastIndexOf('\\');
    		if (i == -1 || j > i) i = j;
    		String path = s.substring(0,i);
    		s = s.substring(i+1,s.length());
    		cApplet.instance().viewdx("gallery_mgr.xr"+cUniEval.par("_act","list")+cUniEval.par("path",path)+cUniEval.par("orig",s));
	    }
	    else if (S == HM)
	    {
	    	if (VH > 100) VH-=30;
	    	updateUI();
	    }
	    else if (S == HP)
	    {
	    	if (VH < 1000) VH+=30;
	    	updateUI();
	    }
		}

		/**
		 * The toolbar is kept at least 25 pixels tall so that the absolutely placed 21-pixel
		 * controls at y=2 fit.
		 */
		public Dimension getMinimumSize()
		{
			Dimension D = super.getMinimumSize();
			if (D.height < 25) D.height = 25;
			return D;
		} 
		public Dimension getPreferredSize()
		{
			Dimension D = super.getPreferredSize();
			if (D.height < 25) D.height = 25;
			return D;
		} 
	}	

  /**
   * Holds the loaded image in src and a copy fitted to the panel in img. Loads and resizes update
   * img, then repaint through run on the event thread.
   */
  public static class ImgPanel extends JPanel implements ComponentListener,Runnable 
  {
    Image img;
    BufferedImage src;
    String FCO;
		cControl edit;
		boolean setUp;
    
    public ImgPanel(String FCO,cControl edit)
    {
    	this.FCO = FCO;
      this.edit = edit;
      addComponentListener(this);
    }

    /**
     * An empty key leaves the previous image in place. A failed read clears the image, and a null
     * result from ImageIO.read for unreadable data also shows an empty panel.
     */
    public void setImage(String name)
    {
      try
      {
      	if (cApplet.nullStr(name)) return;
        name = getFileName(name);
        name = cApplet.fastX().serverPath()+name;
        setUp = false;
        if (edit != null) edit.setText(name);
        URL u = cApplet.getURL(name);
        this.src = ImageIO.read(u);
        updateImageSize();
        SwingUtilities.invokeLater(this);
      }
      catch(IOException e)
      {
        this.src = null;
        updateImageSize();
        SwingUtilities.invokeLater(this);
      }
    }

    /**
     * Scales down only and keeps the aspect ratio. An 800x600 image in a 400x400 panel becomes
     * 400x300 after the width step, and the height step then does not apply. Returns whether img
     * changed; a panel with no area drops the image.
     */
    boolean updateImageSize()
    {
    	Image oimg = this.img;
      if (src == null)
      {
          img = null;
          return oimg != this.img;
      }
      
      // fit the image to my size
      float iw = src.getWidth();
      float ih = src.getHeight();
      Dimension d = getSize();
      
      if (d.width < 1 || d.height < 1)
      {
          img = null;
          return true;
      }
      
      boolean res = false;
      if (iw > d.width) 
      {
        ih = ih * (d.width/iw);
        iw = d.width;
        res = true;
      }
      
      if (ih > d.height)
      {
        iw = iw * (d.height/ih);
        ih = d.height;
        res = true;
      }

      // scale the image
      img = (res ? src.getScaledInstance((int)iw,(int)ih,Image.SCALE_SMOOTH) : src);
      return img != oimg;
    }

    /**
     * Characters not allowed in file names become underscores, so key "A/1 x" gives
     * FCO+"A_1_x.jpg". An empty result gives null.
     */
    public String getFileName(String name)
    {
      name = name.replace(' ','_');
      name = name.replace('\\','_');
      name = name.replace('/','_');
      name = name.replace('*','_');
      name = name.replace('?','_');
      name = name.replace(':','_');
      name = name.replace('"','_');
      name = name.replace('>','_');
      name = name.replace('<','_');
      name = name.replace('|','_');
      return(cApplet.nullStr(name) ? null : FCO+name+".jpg");
    }
    
    public void paint(Graphics g)
    {
      Dimension d = getSize();
      g.setColor(Color.white);
      g.fillRect(0,0,d.width,d.height);
      // draw image
      if (img != null) g.drawImage(img,0,0,null); 
    }

		/**
		 * Fixes the panel once to the fitted image's size. setImage resets setUp so that the next
		 * image can do so again.
		 */
		void resize()
		{
			if (!this.setUp)
			{
				int w = img.getWidth(this);
				int h = img.getHeight(this);
				if (w > 0 && h > 0)
				{
					setSize(new Dimension(w,h));
				 	setPreferredSize(new Dimension(w,h));
					setMinimumSize(new Dimension(w,h));
					setMaximumSize(new Dimension(w,h));
					this.setUp= true;
					invalidate();
					repaint();
					updateUI();
					doLayout();
				} 				
			}
		}
  
    public boolean imageUpdate(Image im, int f,int x,int y,int wi,int he)
    {
    	if ((f & ImageObserver.ERROR) != 0) return false;
    	return true;
    }
    

    public void componentResized(ComponentEvent e)
    {
      updateImageSize();
      SwingUtilities.invokeLater(this);
    }
    public void componentMoved(ComponentEvent e) {} 
    public void componentShown(ComponentEvent e) {} 
    public void componentHidden(ComponentEvent e) {}
     
    public void run()
    {
      repaint();
    }
  }    

	/**
	 * Row whose image was last loaded. It starts at 0, so a first scroll to row 0 does not reload
	 * and relies on setVisible instead.
	 */
	int orow;

	public void iSetObject(cBrowse X)
	{
	}			
		
	public boolean iOnMouseClicked(MouseEvent e)
	{
    return false;			
	}	
			
	public boolean iOnMouseDblClicked(MouseEvent e)
	{
    return false;			
	}	
			
	public boolean iOnScrollTo(int row,int col)
	{
		if (orow != row && isShowing() && imagePanel.isShowing())
		{
			orow = row;
			showImage();
		}
		return true;
	}	

	void showImage()
	{
    imagePanel.setImage(__b.getNamedColText(KEY_COLUMN));
	}
}
