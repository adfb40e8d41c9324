/*
 * Draws browse rows by delegating row headers and background colours to the browse itself. It
 * loads the iUseClose image when attached and ignores properties.
 */
package juno;

import freelance.cBrowse;
import freelance.cUniEval;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public class visRE implements iBrowseVisualiser
{

 cBrowse  theBrowse;
 Image    img;

 public void iSetObject(cBrowse b) 
 {
  theBrowse=b;
  // The image is loaded, but none of the methods here draws it.
  img=cUniEval.resImage("iUseClose");
 }
 public void iSetProperty(String name, String value) {} 
 public void iDrawRowHeader(Graphics g, int row, int yofs) 
 { 
  theBrowse.iDrawRowHeader(g, row, yofs);
 }
 public Color iGetBkColor(boolean bInBlock, int column, int row) 
 {
  return theBrowse.iGetBkColor(bInBlock, column, row);
 }
 
 
}
