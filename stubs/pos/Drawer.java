/*
 * Offers one print service whose jobs store each document's raw bytes in OPENED rather than
 * printing; lookup yields it for a supported flavor or none given.
 */
package pos;

import java.util.ArrayList;
import java.util.List;

import javax.print.AttributeException;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Plain stand-in of the counter's receipt printer with its cash drawer (a device that can't be had): a print
 * service named by the system property pos.drawer (default "POS kasa") that the JDK finds through
 * META-INF/services. The bytes sent to it (the drawer's opening sequence) are kept in OPENED, one entry a job;
 * nothing is printed.
 */
public class Drawer extends PrintServiceLookup implements PrintService {
  /** The byte sequences received, in order. */
  public static final List<byte[]> OPENED = new ArrayList<byte[]>();
  static final Drawer SERVICE = new Drawer();
  static final DocFlavor[] FLAVORS = { DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };

  public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
    return flavor == null || isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
  }

  public PrintService[] getPrintServices() {
    return new PrintService[] { SERVICE };
  }

  public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
    return new MultiDocPrintService[0];
  }

  public PrintService getDefaultPrintService() {
    return null;
  }

  public String getName() {
    return System.getProperty("pos.drawer", "POS kasa");
  }

  public DocPrintJob createPrintJob() {
    return new DocPrintJob() {
      public PrintService getPrintService() {
        return SERVICE;
      }

      public javax.print.attribute.PrintJobAttributeSet getAttributes() {
        return null;
      }

      // Listeners are ignored, so no job events reach them, unlike a real print job.
      public void addPrintJobListener(PrintJobListener l) {
      }

      public void removePrintJobListener(PrintJobListener l) {
      }

      public void addPrintJobAttributeListener(PrintJobAttributeListener l, javax.print.attribute.PrintJobAttributeSet a) {
      }

      public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
      }

      // Pageable and Printable data fail the cast and raise PrintException, where a real service
      // prints them.
      public void print(Doc doc, PrintRequestAttributeSet a) throws javax.print.PrintException {
        try {
          synchronized (OPENED) {
            OPENED.add((byte[]) doc.getPrintData());
          }
        }
        catch (java.io.IOException | ClassCastException e) {
          throw new javax.print.PrintException(e);
        }
      }
    };
  }

  public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {
  }

  public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {
  }

  public PrintServiceAttributeSet getAttributes() {
    return new HashPrintServiceAttributeSet();
  }

  public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
    return null;
  }

  public DocFlavor[] getSupportedDocFlavors() {
    return FLAVORS.clone();
  }

  public boolean isDocFlavorSupported(DocFlavor flavor) {
    return java.util.Arrays.asList(FLAVORS).contains(flavor);
  }

  public Class<?>[] getSupportedAttributeCategories() {
    return new Class<?>[0];
  }

  public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
    return false;
  }

  public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
    return null;
  }

  public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
    return null;
  }

  public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
    return false;
  }

  public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
    return null;
  }

  public ServiceUIFactory getServiceUIFactory() {
    return null;
  }
}
