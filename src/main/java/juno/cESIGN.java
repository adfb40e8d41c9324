/*
 * Builds, signs, mails, saves, verifies and imports digital documents for the juno client.
 * Creation and mailing go to the server through the FastX DX call on "juno","esign", and the
 * server's reply is turned into JAR bytes or a list of addresses. Verification and import work
 * locally on signed JAR files. A toolbar button holds an ESIGNAction with a null ACT, which opens
 * a menu of child actions. Each child turns the focused document into a "Dok:" reference and calls
 * mailDocument, saveDocumentAs or verify. verifySingleJarFile fills the shared static CERTS map,
 * which verify(String,String) reads right afterwards. Each public entry point returns early while
 * _init is false.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cUniEval;
import freelance.plus.transfers.Base64;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import swinglance.MainFrame;

public class cESIGN
{
 /**
  * Gate checked by each public service method; only init writes it.
  */
 private static boolean _init;
 /**
  * Sets the gate to false and returns that value.
  */
 public static boolean init()
 {
  _init=false;
  return _init;
 }

 /**
  * Sends FRL, SVC=MAIL and MAIL to the esign service, adding SIGNED=1 when signed. Any non-null
  * result counts as success. The OK box appears only when showAddr is set and the server returned
  * data. Returns false when the gate is off or DX gives null.
  */
 public static boolean mailDocument(String FRL, String MAIL, boolean signed, boolean showAddr)
 // mail current document to the client or serial number
 {
  if (!_init) return false;
  FastX f=cApplet.fastX();
  FastX.XRESULT x=f.DX("juno","esign",cUniEval.par2WEB("FRL",FRL)+(signed?cUniEval.par("SIGNED","1"):"")+cUniEval.par("SVC","MAIL")+cUniEval.par("MAIL",MAIL));
  if (x!=null)
  { if (x.data!=null && showAddr) cApplet.okBox("Odesláno na adresy: "+x.data,"ESIGN");
    return true;
  }
  else return false;
 }

 /**
  * Same request, but with SVC=1. Returns null when the gate is off or DX gives null, so callers
  * must treat null as "not created".
  */
 public static byte[] createDocument(String FRL, boolean signed) // FRL(formular address=vzdalene volani funkce formularu), return contents of JAR file
 {
  if (!_init) return null;
  FastX f=cApplet.fastX();
  FastX.XRESULT x=f.DX("juno","esign",cUniEval.par2WEB("FRL",FRL)+(signed?cUniEval.par("SIGNED","1"):"")+cUniEval.par("SVC","1")); // response in Base64
  if (x==null) return null; else return Base64.decode(x.data);
 }

 /**
  * Builds FRL from its parts: ROK 7, DDOK "X", PREFIX "P", CDOK 15 give "Dok:7/X/P/15".
  */
 public static byte[] createDocument(int ROK, String DDOK, String PREFIX, int CDOK, boolean signed)
 {
  return createDocument("Dok:"+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK,signed);
 }

 public static boolean saveDocumentAs(String FRL, boolean signed) // return true=OK else wasn't created
 {
  if (!_init) return false;
  String name = cApplet.openFileDlg("jar",true);
  if (name==null) return false;
  int P=name.lastIndexOf(".");
  // Appends ".jar" when the name has no dot, or its last dot lies more than five characters before
  // the end. For example, "out" becomes "out.jar", while "x.pdf" (P=1, 1<0 false) is kept.
  if (P==-1 || P<name.length()-5) name+=".jar";
  // The document is requested only after a name is chosen, so cancelling the dialog makes no
  // server call.
  byte[] data=createDocument(FRL,signed);
  if (data==null) return false;
  File o=new File(name);
  try
  { o.createNewFile();
    FileOutputStream os=new FileOutputStream(o);
    os.write(data,0,data.length);
    os.close();
    return true;
  }
  catch (Exception e)
  { System.out.println(e);
    return false;
  }
 }

 public static boolean saveDocumentAs(int ROK, String DDOK, String PREFIX, int CDOK, boolean signed)
 {
  return saveDocumentAs("Dok:"+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK,signed);
 }

 /**
  * Adds the ESIGN button at most once. If a JButton whose action is an ESIGNAction is already on
  * the toolbar, it returns without adding another.
  */
 public static void esignButton(JToolBar b)
 { if (!_init) return;
   {                      // check if the button is in place:
    Component[] cs=b.getComponents();
    int idx;
    for (idx=0; idx<cs.length && !(cs[idx] instanceof JButton && ((JButton) cs[idx]).getAction() instanceof ESIGNAction); idx++);
    if (idx<cs.length) return;
   }
   ImageIcon i=MainFrame.icon("/juno/img/sign.gif");
   JButton bt=new JButton(null,i);
   b.add(bt);
   // Applying the action resets the button's properties from it, so the tooltip and icon are set
   // afterwards.
   bt.setAction(new ESIGNAction(true,null));
   bt.setToolTipText("Služba ESIGN");
   bt.setIcon(i);
 }

 /**
  * An action with a signed flag and a service code ACT. A null ACT is the toolbar root that opens
  * the menu, and codes not listed in the constructor get no name.
  */
 public static class ESIGNAction extends AbstractAction
 {
  boolean signed;
  String ACT;

  public ESIGNAction(boolean sign, String act)
  { signed=sign;
    ACT=act;
    if ("TEST".equals(ACT))
    { putValue(Action.NAME,"Vytvořit nepodepsaný digitální dokument, uložit na disk...");
      putValue(Action.SMALL_ICON,MainFrame.icon("/freelance/img/save.gif"));
    }
    else if ("MAIL".equals(ACT))
    { putValue(Action.NAME,"Vytvořit a podepsat digitální dokument, odeslat poštou");
      putValue(Action.SMALL_ICON,MainFrame.icon("/juno/img/sign.gif"));
    }
    else if ("SAVE".equals(ACT))
    { putValue(Action.NAME,"Vytvořit a podepsat digitální dokument, uložit na disk...");
      putValue(Action.SMALL_ICON,MainFrame.icon("/freelance/img/save.gif"));
    }
    else if ("IMPORT".equals(ACT))
    { putValue(Action.NAME,"Verifikovat a importovat...");
    }
    else if ("CHECK".equals(ACT))
    { putValue(Action.NAME,"Verifikovat...");
    }
    else if ("CERT".equals(ACT))
    { putValue(Action.NAME,"Seznam certifikátů...");
    }
    else if ("HIST".equals(ACT))
    { putValue(Action.NAME,"Historie použití služby ESIGN...");
    }
  }

  public void actionPerformed(ActionEvent e)
  {
   // A fresh popup is built on every click, and each child inherits the signed flag. It is shown
   // 20 pixels below the source's top-left corner.
   if (ACT==null)
   { JPopupMenu m=new JPopupMenu();
     JMenuItem mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"TEST"));
     m.add(mi);
     mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"MAIL"));
     m.add(mi);
     mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"SAVE"));
     m.add(mi);
     m.add(new JSeparator());
     mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"CHECK"));
     m.add(mi);
     mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"IMPORT"));
     m.add(mi);
     m.add(new JSeparator());
     mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"CERT"));
     m.add(mi);
     mi=new JMenuItem();
     mi.setAction(new ESIGNAction(signed,"HIST"));
     m.add(mi);
     m.show((Component) e.getSource(),0,20);
     return;
   }
   cApplet applet=cApplet.instance();
   if ("CERT".equals(ACT))
   { applet.wtx("ESIGN_CERTS");
     return;
   }
   if ("HIST".equals(ACT))
   { applet.wtx("ESIGN_LOG");
     return;
   }
   // Resolves the document reference. A cDokBrowse needs a current row (rowCurrent>=0), and a
   // cDokForm needs a non-null id. If neither gives a reference, no action runs, including CHECK
   // and IMPORT.
   Object o=cApplet.getFocusedForm();
   String s=null;
   if (o instanceof cDokBrowse)
   { cBrowse b=((cDokBrowse) o).browse;
     if (b.rowCurrent()>=0)
       s="Dok:"+b.getNamedColText("ROK")+"/"+b.getNamedColText("DDOK")+"/"+b.getNamedColText("PREFIX")+"/"+b.getNamedColText("CDOK");
   }
   else if (o instanceof cDokForm)
   { s=((cDokForm) o).getId();
     if (s!=null) s="Dok:"+s;
   }
   if (s!=null)
   { if ("MAIL".equals(ACT)) mailDocument(s,null,signed,true);
     else if ("SAVE".equals(ACT)) saveDocumentAs(s,signed);
     else if ("TEST".equals(ACT)) saveDocumentAs(s,false);
     else if ("CHECK".equals(ACT)) verify(false);
     else if ("IMPORT".equals(ACT)) verify(true);
   }
  }
 }

 public static void verify(boolean imp)
 { if (!_init) return;
   // The dialog is modal, so setVisible blocks until it is closed; the report is written into it
   // before it is shown.
   File[] name=cApplet.openFilesDlg("jar",false,true);
   if (name==null) return;
   VD d=new cESIGN.VD(name,imp);
   cESIGN.verify(name,d.TEXT);
   d.setVisible(true);
 }

 /**
  * A single newline character, used to find the end of the DDOK value line.
  */
 static final String LF=new String(new byte[] {10});

 /**
  * A modal dialog with an HTML pane and an Ok button that disposes it. In import mode it adds a
  * second button that calls imp and lays the buttons out horizontally.
  */
 static class VD extends JDialog
 { JEditorPane TEXT;
   File[] N;

   public VD(File[] name, boolean imp)
   { super(cApplet.instance(),"Document Verifier",true);
     N=name;
     JPanel p=new JPanel(new BorderLayout());
     TEXT=new JEditorPane();
     TEXT.setContentType("text/html");
     TEXT.setEditable(false);
     p.add(new JScrollPane(TEXT),BorderLayout.CENTER);
     JButton b=new JButton();
     JPanel bp; p.add(bp=new JPanel(),BorderLayout.SOUTH);
     b.setAction(new AbstractAction()
     { public void actionPerformed(ActionEvent e)
       { dispose();
       }
     });
     b.setText("Ok");
     bp.add(b);
     if (imp)
     { b=new JButton();
       b.setAction(new AbstractAction()
       { public void actionPerformed(ActionEvent e)
         { imp();
         }
       });
       b.setText("Importovat...");
       bp.add(b);
       bp.setLayout(new BoxLayout(bp,BoxLayout.X_AXIS));
     }
     setContentPane(p);
     setSize(560,420);
     setLocation(cApplet.instance().getLocation());
   }

   /**
    * For each chosen file, reads data/document_data.txt, strips carriage returns, and takes the
    * value after "\tDDOK=" up to the next LF to choose a target form. Files with other values are
    * skipped. The first error stops the loop and shows its message.
    */
   public void imp()
   { if (N==null) return;
     try
     { for (int i=0; i<N.length; i++)
       { JarFile jf=new JarFile(N[i].getCanonicalPath(),true);
         ZipEntry z=jf.getEntry("data/document_data.txt");
         InputStream is=jf.getInputStream(z);
         byte[] buffer=new byte[160000];
         int k,nn;
         // Stops when read returns 0 or -1. Read also returns 0 once the 160000-byte buffer is
         // full, so at most that many bytes are kept.
         for (k=0; (nn=is.read(buffer,k,buffer.length-k))>0; k+=nn);
         is.close();
         jf.close();
         // Bytes are decoded with the platform default charset.
         String data=new String(buffer,0,k);
         data=cApplet.strReplace(data,new String(new byte[] { 13 }),"");
         k=data.indexOf("\tDDOK=");
         if (k!=-1)
         { k+=6;
           nn=data.indexOf(LF,k);
           if (nn!=-1)
           { String ddok=data.substring(k,nn);
             if ("VF".equals(ddok))
             { cDokForm f=cJunoEval.dokForm("DF");
               f.uniEval.setForm(f);
               // Fills the new form from the text, given a header field list and an item field
               // list. A non-null return is shown in the pane.
               String se=cDokForm.read2DokForm(f,data,"KURZ,ZPUS_DPH,ZPUS_UHR,MENA,BAN_SPOJ,PARC,DAT_SPLA,DAT_VYS,DAT_PLN","TEXT,POCET_MJ,CENA_MJ,SLEVA_P,CENA_C,DPHP",false);
               if (se!=null)
                 TEXT.setText(se);
               ((cDFEval) f.uniEval).calcRekap();
               f.uniEval.endAction();
             }
             else if ("SV".equals(ddok))
             { cDokForm f=cJunoEval.dokForm("SP");
               f.uniEval.setForm(f);
               String se=cDokForm.read2DokForm(f,data,"KURZ,DAT_UP,MENA","CENIK,ZJ,POCET_ZJ,CMZJ,KC,DEV,DPHP",false);
               if (se!=null)
                 TEXT.setText(se);
               f.uniEval.endAction();
             }
           }
         }

       }
     }
     catch (Throwable e)
     { TEXT.setText("<h2>Chyba při importu</h2><hr>"+e.getMessage());
       return;
     }
   }
 }



 /**
  * Reads every entry fully so that JarFile verification assigns its certificates. It then requires
  * certificates on each non-directory entry outside META-INF and gathers them into CERTS. It
  * throws SecurityException for a missing manifest or an unsigned entry.
  */
 private static void verifySingleJarFile(JarFile jf) throws IOException, CertificateException
 {
  Vector entriesVec=new Vector();
  // Replaced on each call, so it holds only the current archive's certificates.
  CERTS=new HashMap();
  Manifest man=jf.getManifest();
  if (man==null) throw new SecurityException("Archiv není podepsán.");
  byte[] buffer=new byte[8192];
  Enumeration entries=jf.entries();
  while (entries.hasMoreElements())
  { JarEntry je=(JarEntry) entries.nextElement();
    entriesVec.addElement(je);
    InputStream is=jf.getInputStream(je);
    // entries must be read fully before their certificates are available
    for (int n; (n=is.read(buffer,0,buffer.length))!=-1; );
    is.close();
  }
  jf.close();
  Enumeration e=entriesVec.elements();
  while (e.hasMoreElements())
  { JarEntry je=(JarEntry) e.nextElement();
    if (je.isDirectory()) continue;
    Certificate[] certs=je.getCertificates();
    if ((certs==null) || (certs.length==0))
    { if (!je.getName().startsWith("META-INF"))
        throw new SecurityException("Archiv obsahuje nepodepsaný soubor "+je.getName()+".");
    }
    else
    { for (int i=0; i<certs.length; i++)
      { CERTS.put(certs[i],certs[i]);
      }
      getChainRoots(certs);
      boolean signedAsExpected=true;
      if (!signedAsExpected) throw new SecurityException("Archiv není podepsán.");
    }
  }
 }
 private static HashMap CERTS;

 /**
  * Returns each certificate that ends a chain, plus the last one. Certificate i is kept when the
  * next subject differs from i's issuer: for [A issued by B, B, C], only B and C are returned.
  * Needs a non-empty array of X509 certificates.
  */
 private static Certificate[] getChainRoots(Certificate[] certs)
 { Vector result=new Vector(3);
   for (int i=0; i<certs.length-1; i++)
   if (!((X509Certificate) certs[i+1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN()))
     result.addElement(certs[i]);
   result.addElement(certs[certs.length-1]);
   Certificate[] ret=new Certificate[result.size()];
   result.copyInto(ret);
   return ret;
 }

 /**
  * Turns "CN=Alpha,O=Beta" with title "T: " into "<b>T: </b>Alpha". A string without "CN=" comes
  * back unchanged and untitled, and null gives "".
  */
 private static String gcd(String s, String title)
 { if (s==null) return "";
   int i=s.indexOf("CN=");
   if (i>-1)
   { i+=3;
     int j=s.indexOf(",",i);
     if (j==-1) j=s.length();
     s="<b>"+title+"</b>"+s.substring(i,j);
   }
   return s;
 }

 /**
  * Non-X509 objects use toString. Otherwise it gives the subject and issuer CN, each followed by
  * its full name in brackets, joined by <br>.
  */
 private static String getCertDesc(Object o)
 { if (!(o instanceof X509Certificate)) return o.toString();
   X509Certificate c=(X509Certificate) o;
   String s=
    gcd(c.getSubjectX500Principal().getName(),"Jméno: ")+" ["+c.getSubjectX500Principal().getName()+"]<br>"+
    gcd(c.getIssuerX500Principal().getName(),"Vystavil: ")+" ["+c.getIssuerX500Principal().getName()+"]";
   return s;
 }

 static boolean verifyResult;

 /**
  * Concatenates one HTML block per file. An exception outside the per-file check, such as from
  * getCanonicalPath, replaces the whole report with its message.
  */
 private static void verify(File[] f, JEditorPane TEXT)
 { String s="";
   try
   { if (f.length>0)
     { for (int i=0; i<f.length; i++)
       { s+=verify(f[i].getCanonicalPath(),i%2==1?"e0e0e0":"e0e0e0");
       }
     }
     TEXT.setText("<h2>Verifikace archivů</h2><hr>"+s);
   }
   catch (Exception e)
   { TEXT.setText("<h2>Verifikace archivu</h2><hr>"+e.getMessage());
   }
 }

 /**
  * Opens the archive with verification on, checks it, and lists the collected certificates. Any
  * Throwable gives a red error paragraph with its message and sets verifyResult to false.
  */
 private static String verify(String n, String bg)
 { try
   { JarFile f=new JarFile(n,true);
     verifySingleJarFile(f);
     Object[] o=CERTS.keySet().toArray();
     String s="";
     if (o!=null)
     { for (int i=0; i<o.length; i++)
       { s+="<li>"+getCertDesc(o[i])+"</li>";
       }
     }
     return "<p bgcolor=#"+bg+"><b>["+n+"]</p><font color=blue>Archiv je podepsán těmito certifikáty:</font></b><ul> "+s+"</ul></p>";
   }
   catch (Throwable e)
   { verifyResult=false;
     return "<p bgcolor=#"+bg+"><b>["+n+"]</p><font color=red>Chyba při verifikaci archivu: </b>"+e.getMessage()+"</font>";
   }
 }
}
