package freelance;

/**
 * A column of a browse, read from a `col` entry of its definition (see cBrowse). Code may change
 * the fields; cBrowse.moveColumns() (or WTXTableModel.endShowColumns()) shows the changes of
 * title, length and visible, the others act at once.
 */
public class cibCol {
  /** The result column's name (upper case), the name the code looks up. */
  public String name;
  public String title;
  /** C text, N number, D date, T time stamp (others are shown as text). */
  public char type = 'C';
  /** Display width in characters, and decimals shown for N. */
  public int length = 10, dec;
  /** 'Y' shown, 'N' hidden (lower case accepted). */
  public char visible = 'Y';
  /** The value of the column in a new row. */
  public String defvalue;
  /** 'Y' the user may edit the cell (`edit`), 'N' not (lower case accepted); enabled: not switched off by enableNamedCol. */
  public char editable = 'N';
  public boolean enabled = true;
  /** 'Y': a saved row must have a value in the column. */
  public char notnull = 'N';
  /** False for a column that is not in the definition's table (`calc`): never saved. */
  public boolean save = true;
  public String tip;
  /** The lookup of the column's values (`rel=`), given to the cell editor. */
  public String relation;
  /** The condition a value of the lookup must meet (fkCond) and of the rows its chooser offers (relatedCond); null: the relation's own. */
  public String fkCond, relatedCond;
  /** Values offered in a drop-down (`list=`) and the data stored for each (`data=`, null: the same). */
  public String[] values, dataValues;
  /** The column's place among the shown columns, -1 when hidden (kept by cBrowse). */
  public int visidx = -1;

  public cibCol(String name, String title, char type, int length) {
    this.name = name;
    this.title = title;
    this.type = type;
    this.length = length;
  }

  public boolean isEditable() {
    return Character.toUpperCase(editable) == 'Y';
  }

  public boolean isVisible() {
    return Character.toUpperCase(visible) != 'N';
  }

  public void setRelationParams(String relation) {
    this.relation = relation;
  }

  /** The shown text of the data value V (through the value list when there is one; in a number column the equal number: 21.00 is 21.0). */
  public String data2value(String v) {
    java.math.BigDecimal n = type == 'N' ? number(v) : null, o;
    if (values != null && dataValues != null)
      for (int i = 0; i < dataValues.length && i < values.length; i++)
        if (dataValues[i].equals(v) || n != null && (o = number(dataValues[i])) != null && n.compareTo(o) == 0)
          return values[i];
    return v;
  }

  static java.math.BigDecimal number(String v) {
    try {
      return new java.math.BigDecimal(v.trim());
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  /** The data value of the shown text V (through the value list when there is one). */
  public String value2data(String v) {
    if (values != null && dataValues != null)
      for (int i = 0; i < values.length && i < dataValues.length; i++)
        if (values[i].equals(v))
          return dataValues[i];
    return v;
  }
}
