/*
 * Records and formats crash diagnostics. Naming helpers build date-stamped directory and file
 * names, and thin wrappers expose app, device and product details from the util classes. Two
 * formatters render user, room and server state as semicolon-separated key:value strings.
 * saveUserInfo snapshots the current user, room and login address into the default
 * SharedPreferences, and getRunInfo later reads those same keys back, so it shows real data only
 * after a save; setCrashTime and getCrashTime share one preference key in the same way.
 */
package com.drabefen.manager.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.ClientConfigUtils;
import com.drabefen.manager.util.DateUtils;
import com.drabefen.manager.util.DeviceUtils;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class CrashLogUtil {

	/**
	 * 空的int类型
	 */
	private final static int NULL_INT = -1;

	/**
	 * Second-resolution pattern shared by the crash directory and file names, so two crashes
	 * within the same second get the same names.
	 */
	private final static String FORMAT_DATE_TIME = "yyyy-MM-dd-HH-mm-ss";

	private final static String XML_CRASH_TIME = "crash_time";

	private final static String XML_CRASH_LOGINADDR = "crash_loginaddr";

	private final static String XML_CRASH_USERNAME = "crash_username";

	private final static String XML_CRASH_USERID = "crash_userid";

	private final static String XML_CRASH_USERLEVEL = "crash_userlevel";

	private final static String XML_CRASH_AUDIOSTATE = "crash_audiostate";

	private final static String XML_CRASH_DATASTATE = "crash_datastate";

	private final static String XML_CRASH_VIDEOSTATE = "crash_videostate";

	private final static String XML_CRASH_ROOMID = "crash_roomid";

	private final static String XML_CRASH_ROOMNAME = "crash_roomname";

	public static String getAppVersionName() {
		return AppUtils.getAppVersionName();
	}

	public static String getCameraNumberToString() {
		return DeviceUtils.getCameraNumberToString();
	}

	/**
	 * 获取目前的CPU信息
	 */
	public static String getCpuInfo() {
		return DeviceUtils.getCPUInfo();
	}

	/**
	 * 获取日期时间的字符串(YYYY-mm-dd)
	 * 
	 * @param timeMillis
	 *            毫秒的日期时间
	 * @return 日期时间的字符串
	 */
	public static String getCrashDate(long timeMillis) {
		// Day-only pattern, so every crash on one local date maps to the same string; each call
		// builds a fresh formatter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		return sdf.format(timeMillis);
	}

	/**
	 * 获取崩溃文件夹名称
	 * 
	 * @param timeMillis
	 *            毫秒
	 * @return 文件夹名称
	 */
	public static String getCrashDirName(long timeMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_TIME,
				Locale.getDefault());

		// Appends a name-based UUID computed from the bytes of the same formatted timestamp, so
		// the suffix depends only on the second. Two calls with millis in the same second yield an
		// identical directory name, not a unique one.
		return sdf.format(timeMillis)
				+ "-{"
				+ UUID.nameUUIDFromBytes(sdf.format(timeMillis).getBytes())
				+ "}";
	}

	/**
	 * 获取崩溃文件名称
	 * 
	 * @param timeMillis
	 *            毫秒
	 * @return 文件名称
	 */
	public static String getCrashFileName(long timeMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_TIME,
				Locale.getDefault());

		// Produces names of the form crash-yyyy-MM-dd-HH-mm-ss.log in the default locale and time
		// zone.
		return "crash-" + sdf.format(timeMillis) + ".log";
	}

	/**
	 * 读取保存崩溃时间
	 * 
	 * @param context
	 *            上下文
	 * @return 返回保存的崩溃时间
	 */
	public static long getCrashTime(Context context) {
		// Returns -1 when setCrashTime has never been called for this preference store.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				XML_CRASH_TIME, NULL_INT);
	}

	/**
	 * 获取当前日期的字符串
	 * 
	 * @return 日期的字符串
	 */
	public static String getCurrentTime() {
		return DateUtils.getCurrentTime();
	}

	/**
	 * 获取反馈的服务器和用户信息
	 * 
	 * @param userInfo
	 *            用户信息
	 * @param loginParam
	 *            登陆信息
	 * @return 服务器用户信息字符串
	 */
	static String getFeedbackRunInfo(RoomUserInfo userInfo,
			LoginParam loginParam, RoomInfo roomInfo) {
		// Each section is skipped when its argument is null, so two null arguments give an empty
		// string.
		StringBuilder builder = new StringBuilder();

		if (loginParam != null) {
			// roomInfo is read only inside this branch, and only its roomName is used; the room ID
			// comes from loginParam.
			builder.append("server:")
					.append(loginParam.loginAddrLink)
					.append(";")
					.append("RoomID:")
					.append(loginParam.loginRoomID)
					.append(";")
					.append("RoomName:")
					.append(roomInfo.roomName)
					.append(";");
		}

		if (userInfo != null) {
			// Uses strUserName here, whereas saveUserInfo stores strNickName, so the live report
			// and the saved report can show different names.
			builder.append("userName:")
					.append(userInfo.strUserName)
					.append(";")
					.append("UserID:")
					.append(userInfo.userID)
					.append(";")
					.append("Right:")
					.append(userInfo.userRight)
					.append(";")
					.append("AudioState:")
					.append(userInfo.audioChannel.state)
					.append(";")
					.append("DataState:")
					.append(userInfo.dataState)
					.append(";");
		}

		return builder.toString();
	}

	@SuppressLint("NewApi")
	public static String getMemoryInfo() {
		return DeviceUtils.getMemoryInfo();
	}

	public static String getOsVersion() {
		return DeviceUtils.getOSVersion();
	}

	public static String getProductId() {
		return ClientConfigUtils.getProductId();
	}

	public static String getProductName() {
		return ClientConfigUtils.getProductName();
	}

	/**
	 * 获取最后一次的运行信息
	 * 
	 * @param context
	 *            上下文
	 * @return 运行信息
	 */
	public static String getRunInfo(Context context) {
		// Reads back the keys written by saveUserInfo; a string key that was never saved shows as
		// empty.
		StringBuffer buffer = new StringBuffer();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		buffer.append(
				"LoginSrvAddr:" + preferences.getString(XML_CRASH_LOGINADDR, "")
						+ ";").append(
				"UserName:" + preferences.getString(XML_CRASH_USERNAME, "")
						+ ";");

		// Numeric keys default to -1 when absent; the video key holds the channel count saved by
		// saveUserInfo, hence the VideoCount label.
		buffer.append("UserID:" + preferences.getLong(XML_CRASH_USERID, -1)
				+ ";")
				.append("Right:"
						+ preferences.getInt(XML_CRASH_USERLEVEL, -1) + ";")
				.append("AudioState:"
						+ preferences.getInt(XML_CRASH_AUDIOSTATE, -1)
						+ ";")
				.append("DataState:"
						+ preferences.getInt(XML_CRASH_DATASTATE, -1)
						+ ";").append(
				("VideoCount:" + preferences.getInt(XML_CRASH_VIDEOSTATE, -1)
						+ ";"));

		// The last entry has no trailing semicolon, unlike the output of getFeedbackRunInfo.
		buffer.append("RoomID:" + preferences.getLong(XML_CRASH_ROOMID, -1)
				+ ";").append(
				"RoomName:" + preferences.getString(XML_CRASH_ROOMNAME, ""));

		return buffer.toString();
	}

	/**
	 * 保存用户信息
	 * 
	 * @param context
	 *            上下文
	 * @param user
	 *            用户信息 void
	 */
	public static void saveUserInfo(Context context, RoomUserInfo user) {
		// All user, room and login fields go into one editor, so getRunInfo sees a single snapshot
		// once it is committed.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();

		editor.putString(XML_CRASH_USERNAME, user.strNickName);
		editor.putLong(XML_CRASH_USERID, user.userID);
		editor.putInt(XML_CRASH_USERLEVEL, user.userRight);
		editor.putInt(XML_CRASH_DATASTATE, user.dataState);
		editor.putInt(XML_CRASH_AUDIOSTATE, user.audioChannel.state);
		editor.putInt(XML_CRASH_VIDEOSTATE, (int) user.vclmgr.getChannelCount());

		// Room and login address come from the ConfDataContainer singleton, not from the user
		// argument, so they reflect whatever room is current at save time.
		RoomInfo roomInfo = ConfDataContainer.getInstance().getCurrentRoomInfo();
		editor.putString(XML_CRASH_ROOMNAME, roomInfo.roomName);
		editor.putLong(XML_CRASH_ROOMID, roomInfo.roomID);
		editor.putString(XML_CRASH_LOGINADDR, ConfDataContainer.getInstance()
				.getLoginInfoFromCache().loginAddrLink);

		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * 写入崩溃时间
	 * 
	 * @param context
	 *            上下文
	 * @param crashTime
	 *            崩溃时间
	 */
	public static void setCrashTime(Context context, long crashTime) {
		// Synchronous commit under the key that getCrashTime reads.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(XML_CRASH_TIME, crashTime).commit();
	}
}
