package juno.geo;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cibCol;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;


/**
 Tlacitko  pro zobrazeni objektu na mape
 */
public class MapButton extends cButton implements ActionListener {
  protected String subjekt;
  protected String table;
  protected String kod;
  protected String label;
  protected cBrowse browse;
  
  /**
   Tlacitko  pro zobrazeni objektu na mape
   bez browsu
   *@param subjekt subjekt na ktere identifikuje podklady pro mapu
   *@param table  tabulka adresy
   *@param kod  pole kluce tabulky
   *@param label popis bodu
   */
  public MapButton(String subjekt, String table,String kod,String label) {
    this.subjekt=subjekt;
    this.table=table;
    this.kod=kod;
    this.label=label;
    this.setText("Mapa...");
    this.setToolTipText("Zobrazení objektu na mapě");
  }
  public MapButton(ActionListener r) {  
    removeActionListener(this);
    addActionListener(r);
    this.setText("Mapa...");
    this.setToolTipText("Zobrazení objektu na mapě");
  }

  /**
   Tlacitko  pro zobrazeni objektu na mape
   v browsu
   *@param subjekt subjekt na ktere identifikuje podklady pro mapu
   *@param browse browse
   *@param table  tabulka adresy
   *@param kod  pole kluce tabulky
   *@param label popis bodu
   */
  
  public MapButton(cBrowse browse,String subjekt, String table,String kod,String label) {
    this.setText("Mapa...");
    this.setToolTipText("Zobrazení objektu na mapě");
    this.subjekt=subjekt;
    this.table=table;
    this.kod=kod;
    this.label=label;
    this.browse=browse;
    }

  
  public Dimension getPreferredSize(){
    Dimension dim = super.getPreferredSize();
    if (dim!=null){
      dim.width=119;
      dim.height=21;
    }
    return dim;
  }
  
  
  public void  actionPerformed(ActionEvent a){
    if(this.browse!=null){
      int[] rows= this.browse.getSelectedRows();
      if (rows==null) return;
      cibCol col = this.browse.cols[this.browse.colID(this.kod)];
      String no=null;
      for (int i=0;i<rows.length;i++){
        if (col.type=='C') no= cApplet.strcat(no, ",", quoteSql(this.browse.getNamedColText(rows[i],this.kod)));
        else no= cApplet.strcat(no, ",", this.browse.getNamedColText(rows[i],this.kod));
      }
      if(no!=null){
        String label2=(col.type=='C')? "'@id'":"@id";
        MapForm.create(subjekt,
            "SELECT "+this.kod+",GX,GY,GVALID,"+this.label+" FROM "+this.table+" WHERE "+this.kod+" IN ("+no+")",
            "UPDATE "+this.table+" SET GX=:1,GY=:2,GVALID=#user[] WHERE "+this.kod+"="+label2
        );
      }
    }else{
      MapForm.createByKOD(subjekt, this.table,this.kod, this.label);
    }
  }

  private static String quoteSql(String value) {
    if (value == null) value = "";
    return "'" + value.replace("'", "''") + "'";
  }
}
