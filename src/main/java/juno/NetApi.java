/*
 * Answers single requests from the same machine: a background thread accepts connections on a
 * loopback port, reads one UTF string, computes a reply on the Swing event thread and writes it
 * back as UTF. The fields data and result carry the request and reply between the listener thread
 * and processTask.
 */
package juno;

import freelance.cApplet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

public class NetApi implements Runnable
{
  String result, data;
  ServerSocket SS;
  String startURL;
  Listener listener;

  public NetApi()
  {
    new Thread(new Runnable(){public void run(){ listen(); }}).start();
  }

  public void run()
  {
    try{ result=null; processTask(); }
    catch(Exception ex){ ex.printStackTrace(); }
  }

  void setError(String msg)
  {
    result="Error: [JunoNetAPI]"+msg;
  }

  void processTask()
  {
    if(!cApplet.sql().connected()) { setError("Juno není připojeno k databázi."); return; }
    if("getCid".equals(data)) result=cApplet.CID;
    else if(data.startsWith("getTaskUrl"))
    {
      // For a request such as "getTaskUrl~NAME", the token after the first "~" becomes the task
      // name in the URL.
      String[] idx=cApplet.strTokenize(data,"~");
      result=cApplet.fastX().fastxPath()+"Task="+cApplet.APP+'.'+idx[1]+"&CID="+cApplet.CID;
    }
    else
    {
      setError("Neznámý příkaz.");
    }
  }

  private void listen()
  {
    DataInputStream in;
    DataOutputStream out;

    try
    {
      // A backlog of 0 means the default queue length is used.
      SS=new ServerSocket(8776, 0, InetAddress.getLoopbackAddress());
      while(true)
      {
        Socket socket = SS.accept();
        try
        {
          in = new DataInputStream(socket.getInputStream());
          data = in.readUTF();
          // invokeAndWait blocks until processTask has set result, so the reply written next
          // belongs to this request.
          SwingUtilities.invokeAndWait(this);
          out = new DataOutputStream(socket.getOutputStream());
          out.writeUTF(result);
          in.close();
          out.close();
          socket.close();
        }
        catch(Exception e){}
      }
    }
    catch(Exception e)
    {
      // Reached when binding or accepting fails; the listener thread then ends.
      if(SS!=null) try{ SS.close(); }catch(IOException ex){}
    }
  }

  boolean vis=true;

  public static interface Listener
  {
    public String performTask(String data) throws Exception;
  }
}
