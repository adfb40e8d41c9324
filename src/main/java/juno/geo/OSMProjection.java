/*
 * Converts between longitude/latitude in degrees and Web Mercator pixel positions of 256-pixel
 * OpenStreetMap tiles at the current zoom, and fetches tile PNGs over HTTP. getMapPoint projects
 * degrees to global pixels, and getGeoPoint inverts them through ProjectLon and ProjectLat,
 * returning the centre of the pixel. In record-store mode, initialize parses the stored bounds and
 * zoom range, and getImage returns null. Every conversion reads the shared zoom field, so setZoom
 * must come before converting.
 */
package juno.geo;

import freelance.cApplet;

import graphix.GeoRefCalc;

public class OSMProjection extends Projection
{// ------- OSM tile raster map, online or from record store -----
 protected String[] svlist={ "http://tile.openstreetmap.org/",
	                         "http://a.tile.openstreetmap.org/", 
	                         "http://b.tile.openstreetmap.org/", 
	                         "http://c.tile.openstreetmap.org/" 
	                       };
 protected int svcurrent;
           public String svurl=svlist[0];

 public OSMProjection(boolean localStore)
 {recordStore=localStore;
  mapName=localStore ? readMapName : "OSM Online";
  GPSminX=-180;
  GPSmaxX=180;
  GPSminY=-85.0511;
  GPSmaxY=85.0511;
  tileH=256;  
  tileW=256;  
  // In record-store mode this call is ignored, because recordStoreMinZoom and recordStoreMaxZoom
  // are still 0, so zoom stays 0 until initialize reads it.
  setZoom(15);
 }

 @Override
 public String getType() {return recordStore ? "OSMLOCAL" : "OSM"; }    
 
 @Override
 public boolean hideDetails() {return zoom<12;}

 @Override
 public void getMapPoint(double gx, double gy, GeoRefCalc.IntXY map) 
 {double mx=((gx + 180) / 360) * (1 << zoom);
  // Mercator y: at the equator log(tan 0 + 1/cos 0) = log 1 = 0, so my = 2^zoom/2, the vertical
  // middle; at zoom 15, lon 0 and lat 0 give pixel 4194304 on both axes.
  double my=(1 - (MathPlus.dlog(MathPlus.dtan(gy * Math.PI / 180) + 1/Math.cos(gy * Math.PI / 180))/Math.PI)) /2 * (1 << zoom);
  map.X=(int)Math.floor(mx*tileW);
  map.Y=(int)Math.floor(my*tileH);
 }   
 
 @Override
 public void getGeoPoint(int mx, int my, GeoRefCalc.XY gps) 
 {gps.X=ProjectLon(mx);  
  gps.Y=ProjectLat(my);
 }
 
 @Override
 public byte[] getImage(int xtile, int ytile) throws Exception
 {// on/off line loader
  int checkmax=1<<zoom;
  // Tile indices run from 0 to 2^zoom-1 on each axis; at zoom 2 only 0..3 are fetched.
  if (xtile<0||ytile<0||xtile>=checkmax||ytile>=checkmax) return null;
  if (recordStore) return null;
  StringBuffer tilepath=new StringBuffer().append(zoom).append("/").append(xtile).append("/").append(ytile).append(".png");
  StringBuffer cmd1=new StringBuffer(svurl).append(tilepath);
  // The alternate URL picks a server by (xtile+ytile)%4, so neighbouring tiles alternate between
  // servers; the index stays within the four entries because both indices are non-negative here.
  StringBuffer cmd2=new StringBuffer( svlist[(xtile+ytile)%4] ).append(tilepath);
  if (svcurrent>=svlist.length) svcurrent=0;
  byte[] png=App.imageLoader.loadFromHttp(cmd1.toString(),cmd2.toString()); 
  return png;
 }
 
 double ProjectF(double lat) 
 {lat=GeoRefCalc.degToRad(lat);
  return MathPlus.dlog(MathPlus.dtan(lat) + 1 / Math.cos(lat));
 }

 double ProjectLat(double y) 
 {double mercMax=ProjectF(85.0511);
  double mercRange=2*mercMax;
  // Fraction of the world height covered by one pixel at this zoom.
  double pixStep=1/(256*Math.pow(2,zoom));
  double pos=y*pixStep;
  // average latitude of the pixel's upper and lower edge
  return (ProjectMercToLat(mercMax-mercRange*pos)+ProjectMercToLat(mercMax-mercRange*(pos+pixStep)))/2;
 }

 /**
  * MathPlus works on the long bit pattern of a double, so the argument and the result are
  * converted both ways.
  */
 static double atan(double a)
 {return Double.longBitsToDouble( MathPlus.atan(Double.doubleToLongBits(a)) );
 }

 static double sinh(double a)
 {return Double.longBitsToDouble( MathPlus.sinh(Double.doubleToLongBits(a)) );
 }

 
 double ProjectMercToLat(double sinLatitudeGudermann) 
 {return GeoRefCalc.radToDeg(atan(sinh(sinLatitudeGudermann)));
 }

 double ProjectLon(double x) 
 {double meterceil = 360 / (256 * Math.pow(2, zoom));
  double lon = -180;
  // Returns the longitude of the pixel centre: at zoom 0 one pixel spans 1.40625 degrees, so x=0
  // gives -179.296875.
  return (2*(lon + x * meterceil) + meterceil) / 2;
 }
 
 @Override
 public int initialize(byte[] atl,int pos,int lim)
 {if (recordStore)
  {fileExt=".png";
   int start=pos;
   pos=readGPSRect(atl,pos,lim);
   start=pos;
   while (pos<lim && atl[pos]>13) ++pos;
   // The zoom token runs to the first byte of 13 or below, such as a line break; for example, -17
   // yields levels 0 to 17 and 14 yields only level 14.
   zoom=cApplet.string2int(new String(atl,start,pos-start));  // negative value means zoom levels 0..|zoom|
   recordStoreMultiZooms=zoom<0;
   if (recordStoreMultiZooms) 
   {zoom*=-1;
    recordStoreMinZoom=0;
   }else recordStoreMinZoom=zoom;
   recordStoreMaxZoom=zoom;
 
   GeoRefCalc.IntXY map=new GeoRefCalc.IntXY();
   // The top-left corner (west, north) gives the first tile; for example, pixel X 4194500 / 256
   // gives tile 16384.
   getMapPoint(GPSminX,GPSmaxY,map);
   minTileX=map.X/tileW;
   minTileY=map.Y/tileH;
   // Rounds up so that a partial tile at the right or bottom edge is counted: a 600-pixel width
   // needs 3 tiles.
   tilesX=readMapW/tileW;
   if (tilesX*tileW<readMapW) ++tilesX;
   tilesY=readMapH/tileH;
   if (tilesY*tileH<readMapH) ++tilesY;
   
   // The returned position points at the byte that ended the zoom token.
   return pos;
  }
  // Online mode reads nothing and returns 0.
  return 0;
 }
 
 @Override
 public int getZoomLevels() {return recordStore ? recordStoreMaxZoom-recordStoreMinZoom+1 : 16;}
 
 @Override
 public int getZoom() {return zoom;}

 @Override
 public void setZoom(int z) 
 {// dont change zoom in record_store mode if there is no such ZLEVEL
  // An out-of-range request keeps the old zoom silently; with min = max = 14, setZoom(15) leaves
  // zoom at 14.
  if (recordStore && (z<recordStoreMinZoom || z>recordStoreMaxZoom)) return;
  zoom=z;
  tilesX=tilesY=(2<<zoom);
 }
}
