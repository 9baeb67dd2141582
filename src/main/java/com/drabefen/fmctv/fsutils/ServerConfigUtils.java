/*
 * Edits the cached login settings to pin or unpin a server address and port at runtime, and
 * decides whether update checks may run. Each setter reads LoginParam and NetworkParam from
 * ConfDataContainer, changes their flags and writes each one back. A call that gets past the input
 * check changes both the address flag and the port flag together.
 */
package com.drabefen.fmctv.fsutils;

import android.content.Context;
import android.text.TextUtils;

import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;

public class ServerConfigUtils {
    /**
     * 清除设置的服务器地址
     */
    public static void clearServerAddress() {
        LoginParam loginInfoFromCache = ConfDataContainer.getInstance().getLoginInfoFromCache();
        loginInfoFromCache.loginAddrLink = "";
        loginInfoFromCache.setServerAddr = false;
        ConfDataContainer.getInstance().setLoginInfoToCache(loginInfoFromCache);

        NetworkParam param = ConfDataContainer.getInstance().getLoginNetworkParamFromCache();
        param.setServerPort = false;
        ConfDataContainer.getInstance().setLoginNetworkParamToCache(param);
    }

    /**
     * 运行时设置用户登录的服务器地址
     *
     * @param lastServerAddr 服务器地址
     * @param port           端口号
     */
    public static void setServerAddress(String lastServerAddr, int port) {
        // Bad input returns early and leaves both caches untouched: a null or empty address, or a
        // port outside 0..65535 such as 70000 or -1, is ignored with no signal to the caller.
        if (TextUtils.isEmpty(lastServerAddr) || port < 0 || port > 65535) {
            return;
        }

        LoginParam loginInfoFromCache = ConfDataContainer.getInstance().getLoginInfoFromCache();
        // Setting a direct address also clears loginAddrLink, just as clearServerAddress does.
        loginInfoFromCache.loginAddrLink = "";
        loginInfoFromCache.setServerAddr = true;
        loginInfoFromCache.lastServerAddr = lastServerAddr;
        ConfDataContainer.getInstance().setLoginInfoToCache(loginInfoFromCache);

        NetworkParam param = ConfDataContainer.getInstance().getLoginNetworkParamFromCache();
        param.setServerPort = true;
        param.serverPort = port;
        ConfDataContainer.getInstance().setLoginNetworkParamToCache(param);
    }

    /**
     * 当前链接为非FM服务器时，才可以检查更新
     */
    public static boolean shouldCheckUpdate(Context context) {
        // Both checks must pass: the app setting says this is not an FM server, and
        // ServerManager's current server is not one either.
        return AppSettings.isNotFmServer(context) && !isFmServer();
    }

    public static boolean isFmServer() {
        return ServerManager.getInstance().isCurFMServer();
    }
}
