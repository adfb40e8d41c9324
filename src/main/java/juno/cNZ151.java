package juno;

/**
 * Formulář číselníku přechodu finančního roku
 */
public class cNZ151 extends tNZEval {
  
  /**
   * Uživatelům bez práva SK|UZ zakáže v přehledu úpravu sloupce DAT_UZAV.
   */
  public void onCreate(String objName) {
    super.onCreate(objName);
		if (!inForm() && !cJunoEval.acmGranted("SK|UZ|")){
			browse.enableNamedCol("DAT_UZAV", false);
		}
  }
  
}
