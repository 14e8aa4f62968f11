/*
 * Keeps a TCP connection to a game server and exchanges length-delimited protobuf GameMessage
 * frames over it. connect opens the socket and sends a connect message with the player name and
 * imei. It then starts two threads: one drains the shared send buffer every 500 ms, and the other
 * blocks reading messages and passes each to the listener. Both threads loop while the volatile
 * runClient flag is true, so clearing it in disconnect or shutdown stops them. When consecutive
 * read failures reach MAX_SOCKET_ERRORS, the socket is closed and connectionLost is reported.
 */
package fi.pridetra.taz.platform.socket.com;

import android.util.Log;

import fi.pridetra.taz.platform.socket.com.TAZ.GameMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class MobileSocketClient{
	/**
	 * Milliseconds connect sleeps after a failed attempt before it reports connectionLost.
	 */
	protected static final long RECONNECT_INTERVAL=5000;
	protected static final int MAX_RECONNECT_COUNT=5;
	/**
	 * Limit on consecutive receive failures; every message handled successfully resets the count
	 * to zero.
	 */
	protected static final int MAX_SOCKET_ERRORS=5;
	
	protected String host;
	
	private Socket connection;
	
	protected int port;
	protected TAZCOMListener listener;
	/**
	 * Volatile so that a flag cleared on one thread is seen by the sender and receiver loops on
	 * theirs.
	 */
	private volatile boolean runClient=false;
	protected int socketErrorCount;
	protected int reconnectCount;
	protected String playerName;
	private InputStream in;

	private OutputStream out;
	private boolean reconnectThreadRunning;
	private final int WRITE_INTERVAL=500;
	/**
	 * Guarded by its own monitor: addToSendBuffer fills it and the sender thread drains it.
	 */
	private final ArrayList sendBuffer=new ArrayList();
	private TAZCOMListener comListener=null;
	private long imei;
	
	public MobileSocketClient(long imei)
	{
		runClient=false;
		this.imei=imei;
	}

	/**
	 * Writes the DISCONNECT message straight to the stream instead of queueing it. It does nothing
	 * if connect was never called, and an IOException from the write propagates before shutdown
	 * runs.
	 */
	public void disconnect() throws IOException
	{
			if(connection!=null){
				// Stopped first: the receiver must not take the server's close for a lost connection.
				runClient=false;
				GameMessage gm=TAZEventParser.buildDisconnectMessage();
				
				gm.writeDelimitedTo(out);
				out.flush();
				shutdown();
			}
	}
	
	/**
	 * Can run on the receiver thread when the error limit is hit. The sleep gives the sender loop
	 * one interval to notice the cleared flag before the streams close, and errors are printed and
	 * swallowed.
	 */
	private void shutdown()
	{
		if(connection!=null){
			try {
				runClient=false;
				Thread.sleep(WRITE_INTERVAL);
				in.close();
				out.close();
				connection.close();
			} catch (InterruptedException  ex ) {
				ex.printStackTrace();
			} catch(IOException ex){
				ex.printStackTrace();
			}
		}
	}

	public void setComListener(TAZCOMListener comListener) {
		this.comListener = comListener;
	}

	public TAZCOMListener getComListener() {
		return comListener;
	}
	
	/**
	 * A new socket is opened only if there is none, or it is closed or unconnected. Otherwise the
	 * arguments are stored and false is returned without starting threads. On an IOException the
	 * socket is closed, the call waits 5 s, reports connectionLost and returns false.
	 */
	public boolean connect(String host, int port,String playerName,TAZCOMListener listener)
	{
			this.host=host;
			this.port=port;
			this.playerName=playerName;
			this.comListener=listener;
			boolean success=false;
			if((connection==null) || connection.isClosed() || (!connection.isConnected())){
				
				connection = new Socket();
		            try {
						connection.connect(new InetSocketAddress(host,port));
						in = connection.getInputStream();
						out = connection.getOutputStream();
						// Announce this player to the server
						GameMessage connectMessage=TAZEventParser.buildConnectMessage(playerName,imei);
						
						connectMessage.writeDelimitedTo(out);
						out.flush();
						
						success=true;
						// Must be set before the threads start, because the receiver returns at
						// once if the flag is false.
						runClient=true;
						
					} catch (IOException e) {
						try {
							connection.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						try {
							Thread.sleep(RECONNECT_INTERVAL);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						comListener.connectionLost();
						return success;
					}
		            
			            // Writes queued messages to the socket every WRITE_INTERVAL ms
			            Runnable senderRunnable=new Runnable(){
			         		
            			public void run()
            			{
			         			while(runClient)
			         			{
			         				try {
										// The lock is held for the whole pass, so addToSendBuffer
										// blocks instead of changing the list mid-iteration. The
										// list is cleared only after every entry is written.
										synchronized(sendBuffer)
										{
			         						if(sendBuffer.size()>0)
			         						{
			         							Log.d("Socket",sendBuffer.size()+" items in sendbuffer");
			         						
			         							for(int i=0;i<sendBuffer.size();i++)
			         							{
			         							
			         								GameMessage data=(GameMessage) sendBuffer.get(i);
									
			         								data.writeDelimitedTo(out);
			         								out.flush();
			         							}
			         							sendBuffer.clear();
			         						
			         						}
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
			         				catch(Throwable t){
			         					
			         					t.printStackTrace();
			         				}
			         				try {
										Thread.sleep(WRITE_INTERVAL);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
			         				
									
			         			}
			         			Log.d("Socket ", "Sender done");
			         		}}
            				;
            				
			         	// Reads incoming messages; too many consecutive failures drop the connection
			         	Runnable recRunnable=new Runnable(){
			         		
            			public void run()
            			{
			         			if(!runClient)
			         				return;
			         			while(runClient)
			         			{
			         				try {
										GameMessage msg=GameMessage.parseDelimitedFrom(in);
										
										// parseDelimitedFrom returns null at end of stream, so a
										// closed stream counts toward the error limit.
										if(msg==null){
											 throw new Exception();
											
											}
										else{
											comListener.handleGameMessage(msg);
											socketErrorCount=0;
										}
									} catch (Throwable e) {
										
										// For example, five failed reads in a row bring the count
										// to 5, which calls shutdown. That clears runClient, so
										// this loop ends after connectionLost.
										socketErrorCount++;
										if(socketErrorCount>=MAX_SOCKET_ERRORS){
											shutdown();
											comListener.connectionLost();
										}
										
									}
									
			         			}
			         			Log.d("Socket ", "Sender done");
			         			Log.d("asd","disconnected");
			         		}}
            				;
		            
			         						  Thread t=new Thread(senderRunnable, "Sender_"+System.currentTimeMillis());
					   						  t.start();
					   						 Thread t2=new Thread(recRunnable, "Sender_"+System.currentTimeMillis());
					   						  t2.start();
			}
			
			return success;
	}
	
	public boolean isConnected(){
		return runClient;
	}

	
	
	/**
	 * The message goes out on the sender's next pass, up to WRITE_INTERVAL later, and only while
	 * the client is running.
	 */
	protected void addToSendBuffer(GameMessage msg)
	{
		synchronized(this.sendBuffer)
		{
			this.sendBuffer.add(msg);
		}
	}
}
