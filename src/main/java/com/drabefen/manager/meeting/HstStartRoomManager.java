/*
 * Drives the startup of a meeting room as a lazily created singleton. enterRoom (registered login)
 * or joinRoom (unregistered, by nickname) fills the cached LoginParam and the current room in
 * ConfDataContainer, then starts StartupRoomConfState. That object reports back through a
 * UiStartupRoomConfStateNotify wrapping this object. Each start arms a 60-second timer whose run()
 * cancels the startup; onState above 3, a password prompt, an action result or a session failure
 * disarms it. isEnter blocks a second start until one of those paths clears it, and outcomes reach
 * the single StartRoomListener.
 */
package com.drabefen.manager.meeting;

import android.os.Handler;

import com.drabefen.manager.interfaceclass.UiStartupRoomConfStateNotify;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.StartupRoomConfState;
import com.drabefen.nativeapi.interfaces.StartupRoomConfStateNotify;

public class HstStartRoomManager implements 
		StartupRoomConfStateNotify, Runnable {

	/**
	 * 60000 ms; after this, run() cancels the startup unless a callback has removed it first.
	 */
	private final int timeout = 1000 * 60;
	/**
	 * Last state reported by onState; cancel tears down only while it is at most 6, and enterRoom
	 * or joinRoom reset it to 0.
	 */
	private int state = 0;
	private boolean isEnter = false;

	private StartupRoomConfState startupRoomConfState;
	private StartRoomListener listener;
	private String username;
	private String password;
	/**
	 * Bound to the looper of the thread that first calls getInstance, which then runs the timeout.
	 */
	private Handler handler = new Handler();
	
	private static HstStartRoomManager instance;
	private HstStartRoomManager() { }
	public static HstStartRoomManager getInstance() {
		if(instance == null)
			instance = new HstStartRoomManager();
		return instance;
	}
	
	
	public void cancel() {
		isEnter = false;
		handler.removeCallbacks(this);
		
		if (startupRoomConfState != null) {
			// 仅在启动流程尚未完成时才取消
			if (state <= 6) {
				// For example, a close at state 5 exits the room, cancels and releases the startup
				// object, while at state 7 the object is kept for reuse.
				ConfDataContainer.getInstance().exitMeetingRoom();
				startupRoomConfState.cancelStartup();
				destroyStartupRoomConfState();
			}
		}
	}

	public void destroyStartupRoomConfState() {
		if (startupRoomConfState != null) {
			startupRoomConfState.release();
			startupRoomConfState = null;
		}
	}

	public void enterRoom(RoomInfo roomInfo) {
		if (isEnter) return;
		isEnter = true;
		state = 0;
		
		LoginParam loginParam = ConfDataContainer.getInstance()
				.getLoginInfoFromCache();
		// Copies the credentials given to setLoginParam, which must be called first or nulls are
		// stored.
		loginParam.lastUserName = username;
		loginParam.userPassword = password;
		loginParam.userLoginType = 1;
		loginParam.loginWithUnRegister = false;
		loginParam.loginRoomID = roomInfo.roomID;
		loginParam.roomPassword = null;
		
		ConfDataContainer.getInstance().setLoginInfoToCache(loginParam);
		ConfDataContainer.getInstance().setCurrentRoomInfo(roomInfo);
		
		// A reused startup object gets a fresh notify wrapper here; joinRoom does not rewire it.
		if (startupRoomConfState == null)
			initStartupRoomConfState();
		else
			startupRoomConfState.initAction(new UiStartupRoomConfStateNotify(this, null));
		
		startupRoomConfState.startupMeetingRoom();
		// The timeout is armed after startup begins; isEnter stays true until a callback or cancel
		// clears it.
		handler.postDelayed(this, timeout);
	}
	
	/**
	 * Enters the room with this ID: the room screens know only the ID.
	 */
	public void enterRoom(long roomID) {
		RoomInfo roomInfo = new RoomInfo();
		roomInfo.roomID = roomID;
		enterRoom(roomInfo);
	}

	public void enterRoomByPassword(String password) {
		// Continues after inputRoomPassword: the password is saved into the cached login and
		// persisted, and neither isEnter nor the timeout is set again.
		LoginParam param = ConfDataContainer.getInstance().getLoginInfoFromCache();
		param.roomPassword = password;
		ConfDataContainer.getInstance().setLoginInfoToCache(param);
		ConfDataContainer.getInstance().saveLoginParamFromCache();
		
		if (startupRoomConfState == null)
			initStartupRoomConfState();
		
		startupRoomConfState.startupMeetingRoomWhenInputRoomPassWord(false);
	}
	
	public void initStartupRoomConfState() {
		startupRoomConfState = new StartupRoomConfState();
		startupRoomConfState.initAction(new UiStartupRoomConfStateNotify(this, null));
	}

	@Override
	public void inputRoomPassword(boolean bool) {
		System.out.println("MyStartupRoomConfStateNotify: InputRoomPassword");
		handler.removeCallbacks(this);
		isEnter = false;
		if (listener != null) {
			listener.inputRoomPassword(bool);
		}
	}

	public void joinRoom(RoomInfo roomInfo, String lastNickName) {
		if (isEnter) return;
		isEnter = true;
		state = 0;
		
		LoginParam loginParam = ConfDataContainer.getInstance()
				.getLoginInfoFromCache();
		// Unlike enterRoom, this sets type 2 and loginWithUnRegister, persists the cache, and uses
		// no username or password.
		loginParam.userLoginType = 2;
		loginParam.loginWithUnRegister = true;
		loginParam.loginRoomID = roomInfo.roomID;
		loginParam.lastNickName = lastNickName;
		loginParam.roomPassword = null;
		
		ConfDataContainer.getInstance().setCurrentRoomInfo(roomInfo);
		ConfDataContainer.getInstance().setLoginInfoToCache(loginParam);
		ConfDataContainer.getInstance().saveLoginParamFromCache();
		
		if (startupRoomConfState == null)
			initStartupRoomConfState();
		
		startupRoomConfState.startupMeetingRoom();
		handler.postDelayed(this, timeout);
	}

	@Override
	public void onActionResult(int action) {
		isEnter = false;
		handler.removeCallbacks(this);
		if (listener != null) {
			listener.onActionResult(action);
		}
	}

	@Override
	public void onNeedUpdate(boolean isExiting, String reason, String[] content) {
		System.out.println("MyStartupRoomConfStateNotify: OnNeedUpdate");
		// Continues startup with startupMeetingRoomWhenUpdateLater whatever the update flags are,
		// and does not notify the listener.
		if (startupRoomConfState == null)
			initStartupRoomConfState();
		
		startupRoomConfState.startupMeetingRoomWhenUpdateLater();
	}

	@Override
	public void onSessionClosed() {
		System.out.println("MyStartupRoomConfStateNotify: OnSessionClosed");
		handler.removeCallbacks(this);
		isEnter = false;
		// cancel also clears isEnter and the timer, then tears down if state is at most 6, before
		// the listener hears of the close.
		cancel();
		if (listener != null)
			listener.onSessionClose();
	}

	@Override
	public void onSessionCreateFailed() {
		System.out.println("MyStartupRoomConfStateNotify: OnSessionCreateFailed");
		handler.removeCallbacks(this);
		isEnter = false;
		
		cancel();
		if (listener != null)
			listener.onSessionClose();
	}

	@Override
	public void onState(int state) {
		this.state  = state;
		// States above 3 disarm the timeout, so once startup passes that point it can no longer
		// time out.
		if (state > 3) {
			handler.removeCallbacks(this);
		}
		System.out.println("MyStartupRoomConfStateNotify: OnState=" + state);
		if (listener != null) {
			listener.onState(state);
		}
	}

	@Override
	public void onUserCancel() {
		System.out.println("MyStartupRoomConfStateNotify: OnUserCancel");
		handler.removeCallbacks(this);
		isEnter = false;
		cancel();
		if (listener != null)
			listener.onSessionClose();
	}
	
	@Override
	public void run() {
		// Timeout path: the same teardown as a closed session, reported to the listener as
		// onSessionClose.
		cancel();
		if (listener != null) {
			listener.onSessionClose();
		}
	}

	public void setLoginParam(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void setStartRoomListener(StartRoomListener listener) {
		this.listener = listener;
	}

	public interface StartRoomListener {
		public void inputRoomPassword(boolean bool);

		public void onSessionClose();

		public void onActionResult(int action);

		public void onState(int state);
	}
}
