/*
 * Runs a small import dialog that waits for one client on a local TCP port and processes what it
 * sends. A background thread accepts the connection and reads a class name followed by a data
 * string, both as modified-UTF strings. It creates an instance of that class as a Listener and
 * runs it on the Swing event thread. It then writes the result string back and closes the dialog.
 * Progress and errors appear in the two read-only fields, and Storno aborts the wait by closing
 * the server socket.
 */
package juno;

import freelance.cApplet;
import freelance.cUniEval;

import graphix.StackLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DataReader extends JDialog implements ActionListener, Runnable
{
	String result;
	String data;
	ServerSocket SS;
	JButton CANCEL;
	cApplet.PropEdit STATUS;
	cApplet.PropEdit ERROR;
	String startURL;

	Listener listener;
	
	/**
	 * Implemented by the class whose name the client sends; the string it returns is written back
	 * to that client.
	 */
	public static interface Listener
	{
		public String performTask(String data) throws Exception;
	}
	
	public DataReader()
	{
		super(cApplet.instance(),"JUNO Data Importer");
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		JPanel	b = new JPanel();
		b.add(CANCEL = new JButton("Storno"));
		CANCEL.addActionListener(this);
		p.add(b,BorderLayout.SOUTH);

		Font f = cApplet.instance().getFont();
		f = new Font(f.getName(),Font.BOLD,f.getSize());

		JLabel	l;
		JPanel	c = new JPanel();
		c.setLayout(new StackLayout());

		c.add(l = new JLabel("Status"));
		l.setFont(f);
		c.add(STATUS = new cApplet.PropEdit(480));
		STATUS.setEditable(false);

		c.add(l = new JLabel("Error"));
		l.setFont(f);
		c.add(ERROR = new cApplet.PropEdit(480));
		ERROR.setEditable(false);

		p.add(c,BorderLayout.CENTER);

		setContentPane(p);

		setSize(490,350);
		cApplet.center(this);
		// Listening runs off the event thread because accept blocks until a client connects.
		new Thread(new Runnable()
		{
			public void run()
			{
				startListen();
			}
		}).start();
		
		setVisible(true);
	}

	public void setStatus(String x)
	{
		STATUS.setText(x);
	}

	public void setError(String x)
	{
		ERROR.setText(x);
	}
	
	/**
	 * Called through invokeAndWait; if performTask throws, result keeps its previous value, which
	 * is null on the first run.
	 */
	public void run()
	{
		try
		{
			result = listener.performTask(data);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void startListen()
	{
		try
		{
			// 1) create server socket
			setStatus("Initializace");
			SS = new ServerSocket(8777);
			
			// 2) get client connection
			setStatus("Čekání na připojení mobilního klienta");
			Socket S = SS.accept();

			// 3) get data and command
			DataInputStream I = new DataInputStream(S.getInputStream());
			String cmd = I.readUTF();
			Class<?> k;
			// Loads the class without initializing it, so none of its static code runs before the
			// Listener check passes.
			try { k = Class.forName(cmd, false, DataReader.class.getClassLoader()); } catch (ClassNotFoundException x) { k = null; }
			if (k == null || !Listener.class.isAssignableFrom(k)) throw new RuntimeException("neznámá třída " + cmd);
			this.listener = (Listener)cUniEval.newObject(cmd);
			if (this.listener == null) throw new RuntimeException("neznámá třída " + cmd);

			setStatus("Čtení dat");
			data = I.readUTF();
			
			// 4) process data, get result
			setStatus("Zpracování dat");
			// Blocks this thread until run has finished, so result is set before it is written.
			SwingUtilities.invokeAndWait(this);

			// 5) result
			setStatus("Odesílání výsledku");
			DataOutputStream O = new DataOutputStream(S.getOutputStream());
			O.writeUTF(result);
			
			setStatus("Hotovo");
			
			I.close();
			O.close();
			S.close();
			SS.close();
			// Nulling the socket keeps the catch block and Storno from closing it a second time.
			SS = null;
			cls();
		}
		catch(Exception e)
		{
			// Storno closing the server socket while accept waits also lands here.
			setError(e.getMessage());
			if (SS != null) try{SS.close();} catch(IOException ex){}
		}
	}

	boolean vis = true;
	
	/**
	 * The vis flag makes dispose run once, whether the transfer finishes or Storno is pressed.
	 */
	void cls()
	{
		if (vis)
		{
		  dispose();
		  vis = false;
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if (o == CANCEL)
		{
			if (SS != null) try{SS.close();} catch(IOException ex){}
			cls();
		}
	}

}
