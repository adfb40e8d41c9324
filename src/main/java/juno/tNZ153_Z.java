/*
 * In the browse, adds a map button for the NZ153_Z records, labelled by KOD and NAZEV.
 */
package juno;

import juno.geo.MapButton;

public class tNZ153_Z extends tNZEval
{

  //-------------------------------------------------------------
  @Override
  public void onCreate(String item)
  {
      super.onCreate(item);
      if (inBrowse())
      {
          toolbarAdd(450, 10, 100, 21, new MapButton(browse, "Pobočka", "NZ153_Z", "KOD", "KOD ## ' ' ## NAZEV"));
      }
  }

}
