/*
 * Base type for map projections: subclasses convert between geographic degrees and map pixels,
 * supply tile images and manage zoom. This class holds the bounds, tile layout and record-store
 * settings they share, and parses the bounding rectangle of a stored map.
 */
package juno.geo;

import graphix.GeoRefCalc;

abstract public class Projection
{public String mapName;
 public String filePrefix,fileExt; 
 
 // current map bounds
 public double  GPSminX,GPSminY,GPSmaxX,GPSmaxY;  
 public int tileW,tileH,tilesX,tilesY,minTileX,minTileY;

 public int     zoom;
 public boolean recordStore,recordStoreMultiZooms;
 public int     recordStoreMinZoom,recordStoreMaxZoom;

 /**
  * Static, so each value is shared by every projection instance.
  */
 protected static String readProjType,readMapName,readFilePrefix;
 protected static int readMapW,readMapH,readTileW,readTileH;
 
 abstract public void getMapPoint(double gx, double gy, GeoRefCalc.IntXY map);
 abstract public void getGeoPoint(int mx,int my,GeoRefCalc.XY gps);
 abstract public byte[] getImage(int xtile, int ytile) throws Exception;
 abstract public int getZoomLevels();
 abstract public int getZoom();
 abstract public void setZoom(int zoom);
 
 public boolean hideDetails(){return false;}
 public String getType(){return null;}
 
 /**
  * Reads four tokens separated by bytes of 32 or less, in the order west, north, east, south, and
  * returns the index just past the fourth separator.
  */
 public int readGPSRect(byte[] atl,int pos,int lim)
 {int gpspos=pos;
  while (gpspos<lim && atl[gpspos]>32) ++gpspos;
  GPSminX=App.degree2double( new String(atl,pos,gpspos-pos) );
  gpspos++;
  pos=gpspos;
  while (gpspos<lim && atl[gpspos]>32) ++gpspos;
  GPSmaxY=App.degree2double( new String(atl,pos,gpspos-pos) );
  gpspos++;
  pos=gpspos;
  while (gpspos<lim && atl[gpspos]>32) ++gpspos;
  GPSmaxX=App.degree2double( new String(atl,pos,gpspos-pos) );
  gpspos++;
  pos=gpspos;
  while (gpspos<lim && atl[gpspos]>32) ++gpspos;
  GPSminY=App.degree2double( new String(atl,pos,gpspos-pos) );
  gpspos++;
  return gpspos;
 }  
 
 abstract public int initialize(byte[] atl,int pos,int lim);
}
