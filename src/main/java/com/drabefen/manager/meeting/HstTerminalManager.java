/*
 * Manages the connection to a terminal online server as a lazily created singleton whose
 * constructor initializes TerminalOnlineDataContainer and registers itself with
 * TerminalOnlineServer for callbacks. connectTerminalServer reads the server address and port from
 * an XML asset the first time, stores them in the data container and connects. A successful
 * connect callback sets the login flag and reports the stored device state. Bind query results are
 * posted to the main looper for the TerminalBindListener, and a closed session clears the login
 * flag and disconnects.
 */
package com.drabefen.manager.meeting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drabefen.nativeapi.adaptor.TerminalConnectInfo;
import com.drabefen.nativeapi.adaptor.TerminalDeviceInfo;
import com.drabefen.nativeapi.interfaces.TerminalOnlineDataContainer;
import com.drabefen.nativeapi.interfaces.TerminalOnlineServer;
import com.drabefen.nativeapi.interfaces.TerminalOnlineServerNotify;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HstTerminalManager implements TerminalOnlineServerNotify {
	
	public interface TerminalBindListener {
		public void onTerminalBindListener(String terminalName, String bindCode);
	}
	
	private void runOnUiThread(Runnable runnable) {
		// Creates a new Handler on the main looper for each call, so the runnable runs on the main
		// thread whatever thread the server callback arrives on.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	public static HstTerminalManager instance = null;
	private static final String TAG = "PCConnectA2";

	private String terminalServer;
	private int terminalPort;
	
	/**
	 * Set by a connect callback with result 0 and cleared by onSessionClosed; isLogin just returns
	 * it.
	 */
	private boolean bLogin = false;

	private TerminalOnlineServer terminalOnlineServer = null;
	private TerminalOnlineDataContainer terminalOnlineDataContainer = null;
	private TerminalBindListener terminalBindListener;
	
	public static HstTerminalManager getInstance() {
		if(instance == null)
			instance = new HstTerminalManager();
		return instance;
	}
	private HstTerminalManager() {

		terminalOnlineDataContainer = TerminalOnlineDataContainer.getInstance();
		// Starts the container with an empty connect info; the real address is set later in
		// connectTerminalServer.
		terminalOnlineDataContainer.init(new TerminalConnectInfo());

		terminalOnlineServer = TerminalOnlineServer.getInstance();
		terminalOnlineServer.initServer(this);
	}

	public void setTerminalBindListener(TerminalBindListener terminalBindListener) {
		this.terminalBindListener = terminalBindListener;
	}

	private void setNetConfig(Context context, String assertName) {
		// The stream is closed by try-with-resources; parse or I/O errors are printed and leave
		// the fields as they were, which is a null server and port 0 if they were never set.
		try (InputStream inputStream = context.getAssets().open(assertName)) {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			
			parser.setInput(inputStream, "utf-8");

			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
				default:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Matches these element names at any depth and keeps the last value seen; a
					// non-numeric port throws NumberFormatException, which is not caught here.
					if (name.equals("terminalServer"))
						terminalServer = parser.nextText();
					else if (name.equals("terminalPort"))
						terminalPort = Integer.parseInt(parser.nextText());
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 终端号操作查询
	public void OperateQueryBind(boolean value, String code) {
		terminalOnlineServer.operateQueryBind(value, code);
	}
	
	// 上报终端状态
	public void UpdateTerminalState(String userName, long roomID, long userID) {
		terminalOnlineServer.updateTerminalState(userName, roomID, userID);
	}

	public void connectTerminalServer(Context context, String configName) {
		// The asset is parsed only while no server is known, so later calls reuse the first
		// address even when given another configName.
		if(TextUtils.isEmpty(terminalServer))
			setNetConfig(context, configName);
		TerminalConnectInfo info = new TerminalConnectInfo();
		info.serverAddress = terminalServer;
		info.serverPort = terminalPort;
		
		terminalOnlineDataContainer.setTerminalConnectInfo(info);
		terminalOnlineServer.connectToTerminalServer();
	}
	
	public void disconnectTerminalServer() {
		terminalOnlineServer.disConnectToTerminalServer();
	}
	
	public TerminalDeviceInfo getTerminalDeviceInfo() {
		TerminalDeviceInfo oInfo = terminalOnlineDataContainer.getTerminalDeviceInfo();
		// Never returns null, so callers such as onConnectToTerminalServer can read its fields
		// directly.
		if (oInfo == null) {
			oInfo = new TerminalDeviceInfo();
		}
		return oInfo;
	}
	

	public boolean isLogin() {
		return bLogin;
	}
	

	@Override
	public void onConnectToTerminalServer(int result) {
		Log.i(TAG, "OnConnectToTerminalServer : " + result);
		if (result == 0) {
			bLogin = true;
			TerminalDeviceInfo deviceInfo = getTerminalDeviceInfo();
			// Reports the stored device state right after a successful connect.
			UpdateTerminalState(deviceInfo.terminalName, deviceInfo.roomID, deviceInfo.userID);
		}
	}

	@Override
	public void onQueryBind(final String terminalName, final String bindCode) {
		Log.i(TAG, "OnQueryBind");
		// The listener is checked when the callback arrives and read again when the runnable runs
		// on the main thread.
		if (terminalBindListener != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					terminalBindListener.onTerminalBindListener(terminalName, bindCode);
				}
			});
		}
	}

	@Override
	public void onSessionClosed() {
		Log.i(TAG, "OnSessionClosed");
		bLogin = false;
		disconnectTerminalServer();
	}

	@Override
	public void onSessionCreateFailed() {
		Log.i(TAG, "OnSessionCreateFailed");
	}

	@Override
	public void onUpdateTerminalState(int result) {
		Log.i(TAG, "OnUpdateTerminalState");
	}

	
	public void setTerminalDeviceInfo(TerminalDeviceInfo oInfo) {
		terminalOnlineDataContainer.setTerminalDeviceInfo(oInfo);
	}
	
}
