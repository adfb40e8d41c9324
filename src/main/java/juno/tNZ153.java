/*
 * In the browse, adds a map button for the NZ153 records, labelled by KOD and NAZEV.
 */
package juno;

import juno.geo.MapButton;

public class tNZ153 extends tNZEval
{

//-------------------------------------------------------------          
 @Override
public void onCreate(String item)
 {
  super.onCreate(item);
  
  if (inBrowse())
  {
   toolbarAdd(450,10,100,21,new MapButton(browse,"Středisko","NZ153","KOD","KOD ## ' ' ## NAZEV")) ;
  }
  
 }

}
