/*
 * In browse mode only, puts a MapButton captioned PSČ and configured with NZ103 and KOD on the
 * toolbar.
 */
package juno;

import freelance.cUniEval;

import juno.geo.MapButton;

public class tNZ103 extends cUniEval {
  @Override
  public void onCreate(String name) {
    super.onCreate(name);
    if (!inBrowse()) return;
    browse.prepareToolbar(25);
    toolbarAdd(10,2,100,21,new MapButton(browse,"PSČ","NZ103","KOD","KOD ## ' ' ## NAZEV"));
  }
}
