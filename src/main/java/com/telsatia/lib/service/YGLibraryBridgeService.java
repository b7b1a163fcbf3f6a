package com.telsatia.lib.service;

import android.util.Log;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.ws.model.MethodObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Loopback socket bridge between the game contents and the library. Each frame is "ygpf", the
 * app id as an int and a JSON method object written with writeUTF:
 * {"method": name, "params": [{"name", "value"}]}. Each call is handed to the owner as a
 * ContentsStatusEvent whose source is the connection's DataOutputStream, so replies and platform
 * events go back on the same connection, in the same frame.
 */
public class YGLibraryBridgeService extends Thread
{
	private static final String YDEBUGTAG = "YGLibraryBridgeService";
	private static final byte[] FRAME_MAGIC = "ygpf".getBytes();

	private final ContentsStatusListener mOwner;
	private ServerSocket mServerSocket = null;
	private final ArrayList<Socket> mConnections = new ArrayList<Socket>();
	private volatile int mPort = 0;
	private volatile boolean mIsReady = false;

	public YGLibraryBridgeService(ContentsStatusListener owner, int appId)
	{
		mOwner = owner;
		setDaemon(true);
		this.start();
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
		try {
			mServerSocket = new ServerSocket();
			mServerSocket.bind(new InetSocketAddress(InetAddress.getByName(null), 0));
			mPort = mServerSocket.getLocalPort();
		} catch (IOException e) {
			Log.e(YDEBUGTAG, "Failed to start the bridge: " + e.getMessage());
			return;
		} finally {
			// the port stays 0 on failure; readiness ends the caller's wait either way
			mIsReady = true;
		}

		while (true) {
			try {
				final Socket socket = mServerSocket.accept();
				synchronized (mConnections) {
					mConnections.add(socket);
				}
				new Thread() {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException e) {
				// closed by stopTask
				break;
			}
		}
	}

	private void serve(Socket socket)
	{
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] magic = new byte[FRAME_MAGIC.length];
			while (true) {
				in.readFully(magic);
				for (int i = 0; i < magic.length; i++) {
					if (magic[i] != FRAME_MAGIC[i]) {
						throw new IOException("Not a bridge frame");
					}
				}
				int appId = in.readInt();
				String json = in.readUTF();
				dispatch(out, appId, json);
			}
		} catch (EOFException e) {
			// the contents closed the connection
		} catch (IOException e) {
			Log.w(YDEBUGTAG, "Bridge connection ended: " + e.getMessage());
		} finally {
			synchronized (mConnections) {
				mConnections.remove(socket);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void dispatch(DataOutputStream out, int appId, String json)
	{
		MethodObject method;
		try {
			method = new MethodObject(json);
		} catch (JSONException e) {
			Log.w(YDEBUGTAG, "Malformed call from app " + appId + ": " + json);
			return;
		}
		String name = method.getName();
		Integer type = (name == null) ? null : ContentsStatusEvent.MethodMap.get(name);
		if (type == null) {
			Log.w(YDEBUGTAG, "Unknown method from app " + appId + ": " + name);
			return;
		}
		mOwner.onContentStatusChanged(new ContentsStatusEvent(out, type, name,
				method.toJSON().optJSONArray(MethodObject.PARAMS_KEY)));
	}

	public void stopTask()
	{
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
		} catch (IOException e) {
		}
		synchronized (mConnections) {
			for (Socket socket : mConnections) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			mConnections.clear();
		}
	}
}
