/*
 * Keeps one shared ConfigEntity in memory and copies its fields to and from a private
 * SharedPreferences file, which is named by the caller or is "preferences" when the name is empty.
 * saveConfig reads every field from the singleton and writes it. loadConfig fills that same
 * singleton from the file and returns it, so every caller holds one object, and each load
 * overwrites what is in it. Camera id and camera resolution live in the same file under their own
 * keys, and only their own get, save and clear methods touch them.
 */
package com.drabefen.manager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Description: 配置加载类<br>
 */
public class ConfigService {

    /**
     * Created lazily by getConfigEntityInstance and never replaced, so loadConfig refreshes it in
     * place rather than handing out a new object.
     */
    private static ConfigEntity configEntity;
    private static final String DEFAULT_XML_NAME = "preferences";

    /**
     * Null or "" falls back to the default file, so getName("") and getName(null) both give
     * "preferences" while getName("a") gives "a".
     */
    private static String getName(String name) {
        return TextUtils.isEmpty(name) ? DEFAULT_XML_NAME : name;
    }

    /**
     * Synchronized so threads racing on the first call still get one instance.
     */
    public static synchronized ConfigEntity getConfigEntityInstance() {
        if (configEntity == null) {
            configEntity = new ConfigEntity();
        }
        return configEntity;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * loadConfig in the same process right after this sees the new values.
     */
    public static void saveConfig(String name, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .edit();

        editor.putString("name", getConfigEntityInstance().name);
        editor.putString("password", getConfigEntityInstance().password);
        editor.putLong("roomID", getConfigEntityInstance().roomID);
        editor.putString("strRoomNodeID", getConfigEntityInstance().strRoomNodeID);
        // These two flags are stored as the strings "1"/"0", not as booleans. loadConfig reads
        // them with getString, which throws ClassCastException if a boolean was ever stored under
        // the key, so both sides must keep the string form.
        editor.putString("isSaveNameAndPw", getConfigEntityInstance().isSaveNameAndPw ? "1" : "0");
        editor.putString("isSaveDefaultServer",
                getConfigEntityInstance().isSaveDefaultServer ? "1" : "0");
        editor.putString("serverIp", getConfigEntityInstance().serverIp);
        editor.putString("serverIpHistory", getConfigEntityInstance().serverIpHistory);
        editor.putBoolean("serverLoginMode", getConfigEntityInstance().serverLoginMode);
        editor.putString("meetingId", getConfigEntityInstance().meetingId);
        editor.putString("nickname", getConfigEntityInstance().nickname);
        editor.putString("strRoomNodeID", getConfigEntityInstance().strRoomNodeID);
        editor.putString("roomName", getConfigEntityInstance().roomName);
        editor.putBoolean("showOfflineUser", getConfigEntityInstance().showOfflineUser);
        editor.putString("audioNCodec", getConfigEntityInstance().audioNCodec);
        editor.putInt("codec", getConfigEntityInstance().codec);
        editor.putString("videoSize", getConfigEntityInstance().videoSize);
        editor.putString("serverVideoSize", getConfigEntityInstance().serverVideoSize);
        editor.putInt("videoModel", getConfigEntityInstance().videoModel);
        editor.putInt("videoFrameRate", getConfigEntityInstance().videoFrameRate);
        editor.putInt("videoBitrate", getConfigEntityInstance().videoBitrate);
        editor.putBoolean("isStartByParam", getConfigEntityInstance().isStartByParam);
        editor.putBoolean("isNormalExit", getConfigEntityInstance().isNormalExit);
        editor.putBoolean("isLoginByRoomID", getConfigEntityInstance().isLoginByRoomID);
        editor.putBoolean("isConfigValid", getConfigEntityInstance().isConfigValid);
        editor.putBoolean("showSysTime", getConfigEntityInstance().showSysTime);
        editor.putBoolean("denoise", getConfigEntityInstance().denoise);
        editor.putBoolean("upsideDown", getConfigEntityInstance().upsideDown);
        editor.putInt("encoderMode", getConfigEntityInstance().encoderMode);
        editor.apply();
    }

    /**
     * For any key never saved, the default written here is used. For example, a fresh install
     * gives videoFrameRate 15, videoModel 2 and isNormalExit true.
     */
    public static ConfigEntity loadConfig(String name, Context context) {
        ConfigEntity entity = getConfigEntityInstance();
        SharedPreferences preferences = context.getSharedPreferences(getName(name), Context.MODE_PRIVATE);
        entity.name = preferences.getString("name", "");
        entity.password = preferences.getString("password", "");
        entity.roomID = preferences.getLong("roomID", 0);
        entity.strRoomNodeID = preferences.getString("strRoomNodeID", "");
        // A missing key defaults to "1", so it reads as true. Any stored string other than exactly
        // "1" reads as false.
        entity.isSaveNameAndPw = preferences.getString("isSaveNameAndPw", "1")
                .equals("1");
        entity.isSaveDefaultServer = preferences.getString("isSaveDefaultServer", "1")
                .equals("1");
        entity.serverIp = preferences.getString("serverIp", "");
        entity.serverIpHistory = preferences.getString("serverIpHistory", "");
        entity.serverLoginMode = preferences.getBoolean("serverLoginMode", false);
        entity.meetingId = preferences.getString("meetingId", "");
        entity.nickname = preferences.getString("nickname", "");
        entity.roomName = preferences.getString("roomName", "");
        entity.showOfflineUser = preferences.getBoolean("showOfflineUser", false);
        entity.audioNCodec = preferences.getString("audioNCodec", "");
        entity.codec = preferences.getInt("codec", 0);
        // Stored as text in width*height form, not as two numbers.
        entity.videoSize = preferences.getString("videoSize", "640*480");
        entity.serverVideoSize = preferences.getString("serverVideoSize", "");
        entity.videoModel = preferences.getInt("videoModel", 2);
        entity.videoFrameRate = preferences.getInt("videoFrameRate", 15);
        entity.videoBitrate = preferences.getInt("videoBitrate",
                719000);
        entity.isStartByParam = preferences.getBoolean("isStartByParam", false);
        entity.isNormalExit = preferences.getBoolean("isNormalExit", true);
        entity.isLoginByRoomID = preferences.getBoolean("isLoginByRoomID", false);
        entity.isConfigValid = preferences.getBoolean("isConfigValid", false);
        entity.showSysTime = preferences.getBoolean("showSysTime", false);
        entity.denoise = preferences.getBoolean("denoise", false);
        entity.upsideDown = preferences.getBoolean("upsideDown", false);
        entity.encoderMode = preferences.getInt("encoderMode", 2);
        return entity;
    }

    /**
     * Returns -1 when no camera has been saved for this file, or after clearCameraID removed it.
     */
    public static int getSavedCameraId(String name, Context context) {
        return context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .getInt("cameraID", -1);
    }

    /**
     * Uses its own key, which saveConfig never writes, so saving the main config leaves the chosen
     * camera intact.
     */
    public static void saveCameraID(String name, Context context, int cameraId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .edit();
        editor.putInt("cameraID", cameraId);
        editor.apply();
    }

    /**
     * Removes only cameraID, so whatever saveConfig or the resolution setters wrote under the same
     * name stays. commit() writes synchronously before returning.
     */
    public static void clearCameraID(String name, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getName(name), Context.MODE_PRIVATE).edit();
        editor.remove("cameraID");
        editor.commit();
    }

    public static void saveCameraResolutionWidth(String name, Context context, int width) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .edit();
        editor.putInt("resolutionWidth", width);
        editor.apply();
    }

    /**
     * Returns 320 when nothing was saved. With the height default of 240, an unset camera reads as
     * 320x240.
     */
    public static int getCameraResolutionWidth(String name, Context context) {
        return context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .getInt("resolutionWidth", 320);
    }

    /**
     * Width and height are separate keys, so saving one does not change the other.
     */
    public static void saveCameraResolutionHeight(String name, Context context, int height) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .edit();
        editor.putInt("resolutionHeight", height);
        editor.apply();
    }

    public static int getCameraResolutionHeight(String name, Context context) {
        return context.getSharedPreferences(getName(name), Context.MODE_PRIVATE)
                .getInt("resolutionHeight", 240);
    }
}
