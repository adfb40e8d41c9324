/*
 * Provides a Swing table of incoming messages and a send entry point, both built on ISDSClient.
 * IncomingTable fills its table through loadData and opens the selected message on a double click
 * or through open. It marks the selected message through mark; open and mark read the model that
 * loadData sets. Each action shows a status text, clears both status lines in finally, and turns
 * exceptions into an error message instead of throwing.
 */
package juno.isds;

import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ISDSLoader
{
  ISDSClient client = ISDSClient.getClient();

  public ISDSLoader() throws Exception
  {
  }
  
  public static class IncomingTable extends JScrollPane
  {
    JTable table = new JTable();
    ISDSClient.MessageTableModel model;
    ISDSClient client;
    
    public IncomingTable()
    {
      getViewport().setView(table);
      table.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent ev)
        {
          // Only a double or later click opens a message; a single click just changes the
          // selection.
          if (ev.getClickCount() > 1)
          {
            open();
          }
        }
      });
    }

    public void open()
    {
      try
      {
        // pokusime se o spusteni
        cApplet.statusDock.setText1("Otevírá se zpráva...");
        if (client == null)
          client = ISDSClient.getClient();
        // Uses the anchor of the selection, the row last clicked or moved to, which need not be
        // the only selected row.
        ISDSClient.Incoming inc=model.get(table.getSelectionModel().getAnchorSelectionIndex());
        if (inc != null)
        {
          client.open(inc.MSG_dmID);
        }
      }
      catch (Exception e)
      {
        cApplet.errText("Chyba při čtení zpráv, "+e.getLocalizedMessage());
      }
      finally
      {
        cApplet.statusDock.setText1(null);
        cApplet.statusDock.setText2(null);
      }
    }

    public void mark()
    {
      try
      {
        cApplet.statusDock.setText1("Zpráva se označuje jako přečtená...");
        if (client == null)
          client = ISDSClient.getClient();
        ISDSClient.Incoming inc=model.get(table.getSelectionModel().getAnchorSelectionIndex());
        if (inc != null)
        {
          client.mark(inc.MSG_dmID);
        }
      }
      catch (Exception e)
      {
        cApplet.errText("Chyba při čtení zpráv, "+e.getLocalizedMessage());
      }
      finally
      {
        cApplet.statusDock.setText1(null);
        cApplet.statusDock.setText2(null);
      }
    }
 
    
    public void loadData()
    {
      try
      {
        cApplet.statusDock.setText1("Načítají se zprávy...");
        if (client == null)
          client = ISDSClient.getClient();
        cApplet.statusDock.setText1("Načítají se zprávy...");
        // Replaces the model on each call, so reloading reads the whole list again through the
        // client's ISDS instance.
        table.setModel(model = new ISDSClient.MessageTableModel(client));
      }
      catch (Exception e)
      {
        cApplet.errText("Chyba při čtení zpráv, "+e.getLocalizedMessage());
      }
      finally
      {
        cApplet.statusDock.setText1(null);
        cApplet.statusDock.setText2(null);
      }
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  // zprava pryc
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  public boolean send(cForm form, cUniEval natup, Vector files)
  {
    // Stays false if an exception is thrown, so callers get false both for a reported send failure
    // and for an exception.
    boolean result = false;
    try
    {
      cApplet.statusDock.setText1("Zpráva se odesílá...");
      if (client == null)
        client = ISDSClient.getClient();
      result = client.send(form,natup,files);
    }
    catch (Exception e)
    {
      cApplet.errText("Chyba při odesílání zprávy, "+e.getLocalizedMessage());
    }
    finally
    {
      cApplet.statusDock.setText1(null);
      cApplet.statusDock.setText2(null);
    }
    return result;
  }
}
