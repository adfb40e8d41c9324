/*
 * Supplies map tile bytes and keeps the list of map projections. getImage picks a source from the
 * prefix of imp: http downloads cached as files under imageCache, "mstore"/"store" files under
 * localMaps, and otherwise a bundled 404 image. openMaps fills the static projections array, and
 * getProjectionFor and setProjection keep lastProj and call App.imageLoader.prepareFor when it
 * changes. The loading and not-found images are read from the classpath on first use and kept in
 * static fields.
 */
package juno.geo;

import freelance.ResCache;
import freelance.cApplet;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class MapManager
{
  public static byte[] IM_LOADING = null;
  public static byte[] IM_NOTFOUND = null;
  /**
   * Maps a "row:col" key to a numbered JPEG in ImpMap<index>: the file number is
   * row*rowSize+col+1, so key "2:3" with rowSize 10 reads ImpMap<index>/24.jpg.
   */
  class StaticStore
  {
    String name;
    int rowSize;
    int impMapIndex;
    String stName;
    
    public StaticStore(String name, int rowSize, int impMapIndex)
    {
      this.name = name;
      this.rowSize = rowSize;
      stName = "ImpMap" + impMapIndex;
    }
    
    public Image getImage(String key) throws Exception
    {
      // The key must contain ':' with integers on both sides, or the substring or parse call
      // throws to the caller.
      int x0 = key.indexOf(':');
      int row = Integer.parseInt(key.substring(0, x0));
      int col = Integer.parseInt(key.substring(x0+1, key.length()));
      int ix = row * this.rowSize + col;
      ix++;
      return ImageIO.read(new File("" + this.stName + "/" + ix + ".jpg"));
    }
  }

  public void registerStaticStore(String name, int rowSize, int impMapIndex)
  {
  }

  /**
   * The only way to get an instance, since the constructor is private.
   */
  public static MapManager createImageLoader() throws Exception
  {
    return new MapManager();
  }
  
  /**
   * Builds the projections array from a temporary vector, currently a single OSMProjection(false).
   */
  public void openMaps() throws Exception
  {
    Vector impmaps = new Vector();
    storedMapCount = bundledMapCount = 0;

    /* Online mapa, vlastní formát OSMProjection  */
    impmaps.addElement(new OSMProjection(false)); onlineMapCount++;

    int s = impmaps.size();
    projections = new Projection[s];
    for(int i = 0; i < s; i++)
    {
      projections[i] = (Projection)impmaps.elementAt(i);
    }
    impmaps.removeAllElements();
  }
  
  private MapManager() throws Exception
  {
  }
  
  /**
   * uri is used only for http sources; imp also serves as the cache key.
   */
  public final byte[] getImage(String imp, String uri) throws Exception
  {
    if(imp.startsWith("http")) return loadFromHttp(imp, uri);
    if(imp.startsWith("mstore")) return loadFromRecordStore(imp, true);
    if(imp.startsWith("store")) return loadFromRecordStore(imp, false);
    return getNotFound();
  }
  
  public void close() throws Exception
  {
  }
  
  public void prepareFor(Projection impMap)
  {
  }

  /**
   * Any failure, such as a missing cache file, yields null, which loadFromHttp treats as a cache
   * miss.
   */
  public byte[] getFromFile(String name) throws Exception
  {
    try
    {
      name = getCachedName(name);
      FileInputStream is = new FileInputStream(name);
      return ResCache.stream2Bytes(is);
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  public void toFile(String name, byte[] data) throws Exception
  {
    FileOutputStream os;
    name = getCachedName(name);
    os = new FileOutputStream(name);
    // A null payload is stored as one zero byte; getFromFile then returns that one-byte array
    // instead of null, so loadFromHttp does not download it again.
    if(data == null) data = new byte[]{0};
    os.write(data);
    os.close();
  }
  
  public static byte[] getNotFound() throws Exception
  {
    if(IM_NOTFOUND == null)
    {
      // The resource is resolved through this class and read only once; later calls return the
      // cached bytes.
      IM_NOTFOUND = ResCache.stream2Bytes((mapManagerClass == null ? (mapManagerClass = classForName("juno.geo.MapManager")) : mapManagerClass).getResourceAsStream("/juno/img/404.png"));
    }
    return IM_NOTFOUND;
  }

  public static byte[] getLoading() throws Exception
  {
    if(IM_LOADING == null)
    {
      IM_LOADING = ResCache.stream2Bytes((mapManagerClass == null ? (mapManagerClass = classForName("juno.geo.MapManager")) : mapManagerClass).getResourceAsStream("/juno/img/loading.png"));
    }
    return IM_LOADING;
  }
  
  public static String getCachedName(String name) throws Exception
  {
    return "imageCache/i" + name.replace(':','_').replace('/','_').replace(' ','_').replace('&','_').replace('&','_').replace('?','_');
  }

  /**
   * Checked first in getProjectionFor to avoid scanning the array.
   */
  static Projection lastProj;
  public static Projection[] projections;
  public static int                 bundledMapCount = 0;
  public static int                 storedMapCount = 0;
  public static int                 onlineMapCount = 0;

  /**
   * db1 is tested against the X bounds and db2 against the Y bounds, inclusively. The first match
   * in array order wins, and null is returned before openMaps or when no bounds contain the point.
   */
  public static Projection getProjectionFor(double db1, double db2)
  {
    if(projections == null) return null;
    if(lastProj != null && lastProj.GPSminX <= db1 && lastProj.GPSmaxX >= db1 && lastProj.GPSminY <= db2 && lastProj.GPSmaxY >= db2) return lastProj;
    int i = 0;
    int j = projections.length;
    for(; i < j; i++)
    {
      Projection proj = projections[i];
      if(proj.GPSminX <= db1 && proj.GPSmaxX >= db1 && proj.GPSminY <= db2 && proj.GPSmaxY >= db2)
      {
        lastProj = proj;
        App.imageLoader.prepareFor(proj);
        return proj;
      }
    }
    return null;
  }

  public static void setProjection(Projection proj)
  {
    if(lastProj != proj)
    {
      lastProj = proj;
      App.imageLoader.prepareFor(proj);
    }
  }

  public static BufferedImage toBufferedImage(Image img)
  {
    // ImageIcon is used so the image is loaded and its size known; the copy is opaque, so any
    // alpha is lost.
    if(img == null || img instanceof BufferedImage) return (BufferedImage)img;
    Image i = new ImageIcon(img).getImage();
    BufferedImage bimage = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    try
    {
      int transparency = Transparency.OPAQUE;
      GraphicsDevice gs = ge.getDefaultScreenDevice();
      GraphicsConfiguration gc = gs.getDefaultConfiguration();
      bimage = gc.createCompatibleImage(i.getWidth(null), i.getHeight(null), transparency);
    }
    catch (Exception e)
    {
    }

    // Reached when no screen configuration is available and the exception above was swallowed.
    if (bimage == null)
    {
      // Create a buffered image using the default color model
      int type = BufferedImage.TYPE_INT_RGB;
      bimage = new BufferedImage(i.getWidth(null), i.getHeight(null), type);
    }

    // Copy image to buffered image
    Graphics g = bimage.createGraphics();

    // Paint the image onto the buffered image
    g.drawImage(i, 0, 0, null);
    g.dispose();
    return bimage;
  }
  
  /**
   * Tries the file cache first, then downloads. A 403 status or a body under 11 bytes counts as
   * missing, and the result is cached either way; exceptions are swallowed.
   */
  public byte[] loadFromHttp(String name, String uri) throws Exception
  {
    byte[] p = getFromFile(name);
    if(p == null)
    {
      try
      {
        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
        p = null;
        if(connection.getResponseCode() != 403)
          p = ResCache.stream2Bytes(connection.getInputStream());
        if(p != null && p.length < 11) p = null;
        toFile(name, p);
      }
      catch(Exception e)
      {
      }
    }
    return p;
  }

  public byte[] loadFromRecordStore(String imp, boolean midlet) throws Exception
  {
    // Drops the 9- or 8-character prefix; the text up to the first ':' names the folder prefix, so
    // "abc:1:2" reads localMaps/abc1_2. Without a ':' the substring throws outside the try.
    String name = imp.substring(midlet ? 9 : 8, imp.length());
    int t = name.indexOf(':');
    String rms = name.substring(0,t);
    name = name.substring(t+1, name.length());
    try
    {
      FileInputStream is = new FileInputStream("localMaps/" + rms + name.replace(':','_'));
      return ResCache.stream2Bytes(is);
    }
    catch(Exception e)
    {
      cApplet.handleException(e);
    }
    return null;
  }
  
  static Class classForName(String name) {
    try {
    return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
    // Turns the checked exception into an unchecked error that keeps the cause.
    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  static Class mapManagerClass;
}
