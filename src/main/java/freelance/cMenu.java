package freelance;

/** A menu command given to an eval's onMenu: its number and the variant (the text after ':' in the definition). */
public class cMenu {
  public int menuId;
  String variant;

  public cMenu(int menuId, String variant) {
    this.menuId = menuId;
    this.variant = variant;
  }

  public String getVariant() {
    return variant == null ? "" : variant;
  }
}
