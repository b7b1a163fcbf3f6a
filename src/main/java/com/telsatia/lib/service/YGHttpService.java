/*
 * Serves files from the app's AssetManager over HTTP/1.0 on the loopback interface, running as its
 * own thread that either constructor starts. run binds to the given port, or to a free port when 0
 * is given, then records the port and sets mIsReady. It then accepts connections one at a time and
 * passes each one to http_handler. A request for the path finish answers DONE and ends the loop.
 * Callers read getPort after isReady turns true, because before binding a port of 0 has not yet
 * been replaced.
 */
package com.telsatia.lib.service;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class YGHttpService extends Thread 
{
	private static final String YDEBUGTAG = "YHTTPSERVER";
	private static final boolean YDEBUG = false;
	
	private ServerSocket serversocket = null;
	private Socket connectionsocket = null;

	private int mPort = 0; 
	private AssetManager mAssetManager;
	private final int BLOCK_SIZE= 1024;
	/**
	 * Shared by every request; requests are handled one at a time on this thread.
	 */
	private byte[] mWorkBuffer = new byte[BLOCK_SIZE];
  private boolean mIsReady = false;
  private InetSocketAddress mServiceAddress;
	
	/**
	 * Port 0 makes run bind to any free port; getPort returns 0 until that binding succeeds.
	 */
	public YGHttpService(AssetManager pAssetManager)
	{
		mPort = 0;
		mAssetManager = pAssetManager;
		this.start();
	}
	
	public YGHttpService(int pListenPort, AssetManager pAssetManager)
	{
		mPort = pListenPort;
		mAssetManager = pAssetManager;
		this.start();
	}
	
	private void ylog(String pmsg)
	{
		if(YDEBUG)Log.d(YDEBUGTAG, "YGHttpService: " + pmsg);
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public boolean isReady()
	{
	  return mIsReady;
	}

	public void run()
	{		
		try 
		{
			ylog("Trying to bind to localhost on port " + mPort + "...");
			// getByName(null) yields the loopback address, so only clients on the same device can
			// connect.
			InetAddress loopback = InetAddress.getByName(null);
			if(mPort == 0)
			{
				serversocket = new ServerSocket();
				serversocket.bind(new InetSocketAddress(loopback, 0));
			}
			else
			{
				// Allows a backlog of 50 pending connections.
				serversocket = new ServerSocket(mPort, 50, loopback);
			}
			
			mPort = serversocket.getLocalPort();
      mServiceAddress = (InetSocketAddress)serversocket.getLocalSocketAddress();
			mServiceAddress.getAddress();
		} 
		catch(Exception e) 
		{
			ylog("Failed to start YGHttpService. Fatal Error:" + e.getMessage());
			// If binding fails, the thread ends and mIsReady stays false.
			return;
		}
		
		ylog("YGHttpService is ready!");
		mIsReady = true;
		
		while(true) 
		{
			ylog("YGHttpService is ready, Waiting for requests...");
			
			try 
			{
				// accept blocks until a client connects. An IOException ends the loop only when
				// stopTask has already nulled serversocket; otherwise the loop waits for the next
				// client.
				connectionsocket = this.serversocket.accept();
				BufferedReader input =  new BufferedReader (new InputStreamReader(
					connectionsocket.getInputStream()));
				DataOutputStream output = new DataOutputStream (connectionsocket.getOutputStream());
				
				if(http_handler (input, output))
				{
					break;
				}
			} 
			catch (IOException e) 
			{
				ylog("Got exception during handling the received request. Error:" + e.getMessage());
				if(this.serversocket == null)
				{
					break;
				}
			}
		}
	}
	
	public void stopTask()
	{
		try { if(serversocket != null) serversocket.close(); }
		catch(IOException io) {}
		serversocket = null;
		try { if(connectionsocket != null) connectionsocket.close(); }
		catch(IOException io) {}
		connectionsocket = null;
	}
	
	/**
	 * Returns true only for the finish request, which tells run to stop. A method other than GET
	 * or HEAD gets a 501 reply and returns false.
	 */
	private boolean http_handler(BufferedReader in,DataOutputStream out)
	{
		int method=0; // 1 get, 2 head, 0 not supported
		String path = new String();
		
		try 
		{
			String tmp = in.readLine();
			String tmp2 = new String(tmp);
			tmp.toUpperCase();
			
			if(tmp.startsWith("GET")) 
			{
				method = 1;
			}
			if (tmp.startsWith("HEAD")) 
			{
				method=2;
			}
			if(method == 0)
			{
				try 
				{
					out.writeBytes(construct_http_header(501, path));
					out.close();
					return false;
				}
				catch (Exception e3) 
				{
					ylog("Got exception in http_handler. Error:" + e3.getMessage());
				}
			}
			
			int i=0;
			int start=0;
			int end=0;
			
			// The path lies between the first and second spaces, and start+2 drops the leading
			// slash; for example, GET /img/a.png HTTP/1.0 gives img/a.png. Without a second space,
			// end stays 0, substring throws, and the path stays empty.
			for (i=0; i<tmp2.length(); i++) 
			{
				if (tmp2.charAt(i)==' ' && start!=0) 
				{
					end = i;
					break;
				}
				if (tmp2.charAt(i)==' ' && start==0) 
				{
					start=i;
				}
			}
			
			path = tmp2.substring(start+2, end);
		}   
		catch (Exception e) 
		{
			ylog("errorr"+e.getMessage());
		}

		ylog("Client requested:"+path);
		
		// Replies 200 with the body DONE, then returns true to end the server loop.
		if (path.equals("finish")) 
		{
			try 
			{
				out.writeBytes(construct_http_header(200, path));
				out.writeBytes("DONE");
			} 
			catch (IOException e) {e.printStackTrace();}
			return true;
		} 
		else 
		{
			try 
			{
    			InputStream requested_file;
    			
    			if (path.startsWith("/")) 
    			{
    				// Only the bundled assets are served; a path outside them is not found.
    				throw new FileNotFoundException(path);
    			} 
    			else 
    			{
    				requested_file = mAssetManager.open(path);
    			}
    			try 
    			{
    				out.writeBytes(construct_http_header(200, path));
    				// HEAD (2) gets only the header; GET (1) also streams the asset in blocks of
    				// up to BLOCK_SIZE bytes.
    				if (method == 1) 
    				{
      					while(true) 
      					{
      						int count = requested_file.read(mWorkBuffer, 0, BLOCK_SIZE);
      						if(count == -1)break;
      						out.write(mWorkBuffer, 0, count);
      					}
    					
    				}
    				out.close();
    				requested_file.close();
    			}
    			catch (Exception e) 
    			{
    				ylog("error"+e.getMessage());
    			}
    		} 
    		catch (Exception e) 
    		{
    			try 
    			{
    				// Any failure to open the asset, including the rejected absolute path, is
    				// answered with 404.
    				out.writeBytes(construct_http_header(404,path));
    				out.close();
    			} 
    			catch (Exception e3) {}
    			ylog("error"+e.getMessage());
    		}
		}
		return false;
	}

	/**
	 * Builds the status line and headers, ending with a blank line. The content type comes from
	 * the text after the last dot before any query; for example, img/a.png?v=2 gives png and
	 * image/png. A path with no dot, or with an extension not listed, gets text/html. A code
	 * missing from the switch leaves just HTTP/1.0 and a space on the status line.
	 */
	private String construct_http_header(int return_code, String path)
	{
		String s = "HTTP/1.0 ";
		int ei = path.indexOf("?");
		if (ei < 0) 
		{
			ei = path.length();
		}
		int bi = path.lastIndexOf(".", ei);
		String ext;
		if (bi < 0) 
		{
			ext = "html";
		} 
		else 
		{
			ext = path.substring(bi + 1, ei).toLowerCase();
		}
		switch (return_code) 
		{
			case 200:
				s = s + "200 OK";
				break;
			case 400:
				s = s + "400 Bad Request";
				break;
			case 403:
				s = s + "403 Forbidden";
				break;
			case 404:
				s = s + "404 Not Found";
				break;
			case 500:
				s = s + "500 Internal Server Error";
				break;
			case 501:
				s = s + "501 Not Implemented";
				break;
		}

		s = s + "\r\n";

		s = s + "Connection: close\r\n";
		s = s + "Server: SimpleHTTPtutorial v0\r\n";		
		if ((ext.equals("jpg")) || (ext.equals("jpeg"))) 
		{		
			s = s + "Content-Type: image/jpeg\r\n";
		} 
		else if (ext.equals("gif")) 
		{		
			s = s + "Content-Type: image/gif\r\n";
		} 
		else if (ext.equals("png")) 
		{		
			s = s + "Content-Type: image/png\r\n";
		}
		else if (ext.equals("js")) 
		{		
			s = s + "Content-Type: application/x-javascript\r\n";
		} 
		else if (ext.equals("swf")) 
		{		
			s = s + "Content-Type: application/x-shockwave-flash\r\n";
		}
		else if (ext.equals("mp3")) 
		{		
			s = s + "Content-Type: audio/mpeg3\r\n";
		}   
		else 
		{
			s = s + "Content-Type: text/html\r\n";
		}
		s = s + "\r\n";
		return s;
	}	
}
