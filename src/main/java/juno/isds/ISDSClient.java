/*
 * Wraps an ISDS connection for an applet: it opens and marks incoming messages, builds and sends
 * outgoing messages, and lists incoming messages in a read-only Swing table. Each client owns one
 * ISDS instance, and a MessageTableModel built from a client uses that same instance. Sending
 * reads form values through a cUniEval and copies them into message properties. Failures from ISDS
 * are reported through cApplet.errText with the library's last error text, not thrown.
 */
package juno.isds;

import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.transfers.Base64;

import isds.ISDS;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import swinglance.BrowserLauncher;

public class ISDSClient
{
  String loggedID;

  /**
   * Created once per client and reused by every call here, including the table model built from
   * this client.
   */
  ISDS isds = new ISDS(cApplet.instance());

  /**
   * Nine column headers; their order must match the column cases 0 to 8 in
   * MessageTableModel.getValueAt.
   */
  static String[] mtCols = new String[] 
  {
    "Odesílatel", "Adresa odesílatele",
    "Datum doručení", "Příjemce", "K rukám",
    "Naše č.jednací", "Vaše č.jednací",
    "Poznámka", "Stav"
  };
  
  /**
   * Instances come only from this factory, because the constructor is private.
   */
  public static ISDSClient getClient() throws Exception
  {
    return new ISDSClient();
  }

  private ISDSClient() throws Exception
  {
  }
  
  /**
   * Saves the message to a fixed cache path relative to the working directory, so each call
   * overwrites the previous file. A failed save is reported, and then the browser is still pointed
   * at that path.
   */
  public void open(String DmID) throws Exception
  {
    if (!isds.saveIncomingAsFile(DmID, "cache/ds_temp.zfo"))
    {
      cApplet.errText(isds.getLastError());
    }
    // a otevreme prohlizecem
    BrowserLauncher.openURL("file:///"+
      new File(".").getCanonicalPath()+"/cache/ds_temp.zfo");
  }
  
  /**
   * Reports the ISDS error text if marking fails; nothing is thrown for that case.
   */
  public void mark(String DmID) throws Exception
  {
    if (!isds.markIncomingDownloaded(DmID))
    {
      cApplet.errText(isds.getLastError());
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  // poslani datove schranky
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  String em2null(String pm)
  {
    // Blank form fields become null, so ISDS receives null for them rather than an empty string;
    // null input also returns null.
    if ("".equals(pm)) return null;
    return pm;
  }

  /**
   * Returns true only when sendOutgoing succeeds; on an ISDS failure it shows the error and
   * returns false.
   */
  public boolean send(cForm form, cUniEval natup, Vector files) throws Exception
  {
    // vytvorime odesilanou zpravu
    Object outgo = isds.createOutgoing();
    try
    {
      // Must come before the getText calls so that the fields are read from this form.
      natup.setForm(form);
      // scitame data odesilani (cisla jsou kody vlastnosti zpravy v ISDS)
      String adrAddr = natup.getText("DSID");
      isds.setOutgoingProp(outgo,12,adrAddr);
      isds.setOutgoingProp(outgo,21,em2null(natup.getText("LAW")));
      isds.setOutgoingProp(outgo,22,em2null(natup.getText("LAW_YEAR")));
      isds.setOutgoingProp(outgo,24,em2null(natup.getText("LAW_PARA")));
      isds.setOutgoingProp(outgo,25,em2null(natup.getText("LAW_POINT")));
      isds.setOutgoingProp(outgo,17,em2null(natup.getText("REC_REFNUM")));
      isds.setOutgoingProp(outgo,13,em2null(natup.getText("REC_ORG")));
      isds.setOutgoingProp(outgo,19,em2null(natup.getText("REC_IDENT")));
      isds.setOutgoingProp(outgo,18,em2null(natup.getText("SENDER_REFNUM")));
      isds.setOutgoingProp(outgo,10,em2null(natup.getText("SENDER_ORG")));
      isds.setOutgoingProp(outgo,20,em2null(natup.getText("SENDER_IDENT")));
      
      isds.setOutgoingProp(outgo,16,em2null(natup.getText("ANNOTA")));
      isds.setOutgoingProp(outgo,15,em2null(natup.getText("REC_TOHANDS")));
  
      isds.setOutgoingProp(outgo,27,em2null(natup.getText("REC_SUBST")));
      isds.setOutgoingProp(outgo,26,em2null(natup.getText("REC_PERSON")));
      // Stays null when there are no files, and then it is passed to sendOutgoing as null.
      Object attachs = null;
      // nejprve soubory
      if (files != null && files.size() > 0)
      {
        attachs = isds.createOutgoingAttachments();
        for (int i = 0; i < files.size(); i++)
        {
          // pridame soubor
          byte[] content = cApplet.loadFile((String)files.get(i));
          String pastcont = null;
          // Content is Base64 text in US-ASCII; if loadFile returns null, the attachment is added
          // with null content.
          if (content != null) pastcont = new String(Base64.encode(content),"US-ASCII");
          isds.addToOutgoingAttachments(attachs,(String)files.get(i),null,null,null,pastcont);
        }      
      }
      // Ends the natup action before sending; the catch does the same so that a failure in the
      // property or file steps still ends it.
      natup.endAction();
      if (isds.sendOutgoing(adrAddr,outgo,attachs))
      {
        return true;
      }
      cApplet.errText(isds.getLastError());
      return false;
    }
    catch (Exception e)
    {
      natup.endAction();
      throw e;
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  // pole pro model tabulky zobrazeni zprav
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
 
  public static class MessageTableModel extends DefaultTableModel
  {
    ISDS isds;
    Vector data;
  
    public MessageTableModel(ISDSClient cli) throws Exception
    {
      this.isds=cli.isds;
      // Loads the list at construction; if listing fails, data stays null and the table shows zero
      // rows.
      read();
    }
    
    void read() throws Exception
    {
      cApplet.statusDock.setText1("Načítají se zprávy...");
      Iterator it=isds.listIncoming();
      if (it==null)
      {
        cApplet.errText(isds.getLastError());
        return;
      }
      data = new Vector();
      while (it.hasNext())
      {
        Incoming inc = new Incoming();
        Object s=it.next();
        // Each row takes a snapshot of the listed properties by numeric code; only some of them
        // appear in the table columns.
        inc.MSG_dmID=isds.getIncomingProp(s,2);
        inc.MSG_dmMessageStatus=isds.getIncomingProp(s,28);
        inc.MSG_dbIDSender=isds.getIncomingProp(s,3);
        inc.MSG_dmAnnotation=isds.getIncomingProp(s,16);
        inc.MSG_dmSender=isds.getIncomingProp(s,4);
        inc.MSG_dmSenderAddress=isds.getIncomingProp(s,5);
        inc.MSG_dmSenderOrgUnit=isds.getIncomingProp(s,10);
        inc.MSG_dmRecipient=isds.getIncomingProp(s,7);
        inc.MSG_dmRecipientAddress=isds.getIncomingProp(s,8);
        inc.MSG_dmToHands=isds.getIncomingProp(s,15);
        inc.MSG_dmPersonalDelivery=isds.getIncomingProp(s,26);
        inc.MSG_dmSenderRefNumber=isds.getIncomingProp(s,18);
        inc.MSG_dmRecipientRefNumber=isds.getIncomingProp(s,17);
        inc.MSG_dmDeliveryTime=isds.getIncomingProp(s,30);
        data.add(inc);
      }
    }
    
    String messageStatus(String code)
    {  
      // Codes "1" to "9" get labels, for example "7" becomes "Přečtena"; any other code, such as
      // "12", is returned unchanged, and null stays null.
      if ("1".equals(code)) code="Podána";
      else if ("2".equals(code)) code="Timestamp";
      else if ("3".equals(code)) code="Chyba AV";
      else if ("4".equals(code)) code="Dodána do ISDS";
      else if ("5".equals(code)) code="Doručena fikcí";
      else if ("6".equals(code)) code="Doručena přihlášením";
      else if ("7".equals(code)) code="Přečtena";
      else if ("8".equals(code)) code="Nedoručitelná";
      else if ("9".equals(code)) code="Obsah smazán";
      return code;
    }
    
    // metody TableModelu
    public String getColumnName(int column) 
    {
      return mtCols[column];
    }
    public int getColumnCount() 
    {
      return mtCols.length;
    }
    public int getRowCount()
    {
      return data != null ? data.size() : 0;
    }
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }
    /**
     * Returns null when the load failed; otherwise an out-of-range row fails in Vector.get.
     */
    public Incoming get(int row)
    {
      if (data != null)
      {
        return (Incoming)data.get(row);
      }
      return null;
    }
    public Object getValueAt(int row, int column) 
    {
      // A negative row, such as -1 for no selection, gives null instead of an exception.
      if (data != null && row > -1)
      {
        Incoming inc = (Incoming)data.get(row);
        switch (column)
        {
          case 0 : return inc.MSG_dmSender;
          case 1 : return inc.MSG_dmSenderAddress;
          case 2 : return inc.MSG_dmDeliveryTime;
          case 3 : return inc.MSG_dmRecipient;
          case 4 : return inc.MSG_dmToHands;
          case 5 : return inc.MSG_dmRecipientRefNumber;
          case 6 : return inc.MSG_dmSenderRefNumber;
          case 7 : return inc.MSG_dmAnnotation;
          // The status column is the only one that is translated; column numbers outside 0 to 8
          // fall through to null.
          case 8 : return messageStatus(inc.MSG_dmMessageStatus);
        }
      }
      return null;
    }
  }    

  /**
   * Holds the properties read for one listed message; MessageTableModel.read fills its fields, and
   * get(row) returns it.
   */
  public static class Incoming
  {
    String MSG_dmID;
    String MSG_dmMessageStatus;
    String MSG_dbIDSender;
    String MSG_dmAnnotation;
    String MSG_dmSender;
    String MSG_dmSenderAddress;
    String MSG_dmSenderOrgUnit;
    
    String MSG_dmRecipient;
    String MSG_dmRecipientAddress;
    String MSG_dmToHands;
    String MSG_dmPersonalDelivery;
    String MSG_dmSenderRefNumber;
    String MSG_dmRecipientRefNumber;
    String MSG_dmDeliveryTime;
  }

}
