/*
 * Chooses the login server. It writes the chosen address and port into the login parameters cached
 * by ConfDataContainer, persists them, and can also record the pair in ServerHelper's recent list.
 * Either a custom server is active (setServerAddr and setServerPort true) or the default one is
 * (both flags false, address cleared). At startup, resetServerByLastConfig restores the choice
 * from the user-set flag and the newest saved entry; after a switch, setServerToLatest applies the
 * current choice again. The class is an eagerly created singleton.
 */
package com.drabefen.manager.server;

import android.text.TextUtils;

import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;

import java.util.List;

public class ServerManager {
    public static final String DEFAULT_PORT = "1089";

    private static ServerManager instance = new ServerManager();

    private ServerManager() {
    }

    public static ServerManager getInstance() {
        return instance;
    }

    private boolean privateLinkAccountServer = false;

    void setPrivateLinkAccountServer(boolean privateLinkAccountServer) {
        this.privateLinkAccountServer = privateLinkAccountServer;
    }

    private void saveServerToGlobalLoginParam(String setServerAddress, int serverPort) {
        // Repeats the range check from setServer. An empty address or a port outside 0 to 65535
        // leaves the cache unchanged.
        if (TextUtils.isEmpty(setServerAddress) || serverPort < 0 || serverPort > 0xFFFF) {
            return;
        }

        // Each cached object is read, changed and written back, and only the final
        // saveLoginParamFromCache call persists both of them; loginAddrLink is cleared along with
        // setting the address.
        LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
        loginParam.setServerAddr = true;
        loginParam.loginAddrLink = "";
        loginParam.lastServerAddr = setServerAddress;
        ConfDataContainer.getInstance().setLoginInfoToCache(loginParam);
        NetworkParam networkParam = ConfDataContainer.getInstance().getLoginNetworkParamFromCache();
        networkParam.setServerPort = true;
        networkParam.serverPort = serverPort;
        ConfDataContainer.getInstance().setLoginNetworkParamToCache(networkParam);
        ConfDataContainer.getInstance().saveLoginParamFromCache();
    }

    private void setServer(String address, String port, boolean saveToLocal) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(port)) {
            return;
        }

        // A port that is not a number falls back to 1089 instead of failing, so "abc" gives 1089.
        // A port like "70000" or "-1" parses but is out of range and aborts.
        int serverPort = 1089;
        try {
            serverPort = Integer.parseInt(port);
        } catch (NumberFormatException error) {
            // 端口不合法时使用默认端口
        }
        if (serverPort < 0 || serverPort > 0xFFFF) {
            return;
        }

        saveServerToGlobalLoginParam(address, serverPort);
        // The port is saved in its parsed form, so "0443" is stored as "443".
        if (saveToLocal) {
            ServerHelper.saveAddressAndPortToLocal(address, String.valueOf(serverPort));
        }
    }

    /**
     * 获取已保存的录的服务器列表
     *
     * @return 服务器列表
     */
    public List<ServerParam> getSavedServers() {
        return ServerHelper.getSavedServers();
    }

    /**
     * 使用一个服务器地址以及端口号保存至SDK（供登录时使用）
     */
    public void saveServerToGlobalAndLocal(String address, String port) {
        setServer(address, port, true);
    }

    /**
     * 使用一个服务器地址以及端口号保存至SDK（供登录时使用），不保存到本地记录
     */
    public void setCurServer(String address, String port) {
        setServer(address, port, false);
    }

    /**
     * 使用一个默认服务器地址以及端口号保存至SDK（供登录时使用）
     */
    public void setCurDefaultFmServer() {
        // Clearing both flags makes isCurFMServer return true; the cached serverPort keeps its old
        // value.
        LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
        loginParam.setServerAddr = false;
        loginParam.loginAddrLink = "";
        loginParam.lastServerAddr = "";
        ConfDataContainer.getInstance().setLoginInfoToCache(loginParam);
        NetworkParam networkParam = ConfDataContainer.getInstance().getLoginNetworkParamFromCache();
        networkParam.setServerPort = false;
        ConfDataContainer.getInstance().setLoginNetworkParamToCache(networkParam);
        ConfDataContainer.getInstance().saveLoginParamFromCache();
    }

    /**
     * 当前设置的登录服务器是FM默认服务器
     *
     * @return true:默认服务器；false:服务器地址非默认的地址
     */
    public boolean isCurFMServer() {
        // Returns true when no custom address is set, or when the custom address is in the public
        // cloud set from ServerConfig; the port is not compared.
        LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
        if (!loginParam.setServerAddr) {
            // 默认服务器
            return true;
        }
        if (ServerConfig.getPublicCloudSet(BaseApplication.getContext()).contains(loginParam.lastServerAddr)) {
            // 在公有链共享服务器中
            return true;
        }
        return false;
    }

    /**
     * @param isUserSetServer true:用户设置了服务器，false:用户未设置服务器
     */
    public void setIsUserSetServer(boolean isUserSetServer) {
        ServerHelper.setUserServerSetting(isUserSetServer);
    }

    public boolean isUserServerSetting() {
        return ServerHelper.getUserServerSetting();
    }

    /**
     * 重启后要判断是否是用户修改的地址，如果不是，使用FM的默认构建的服务器地址
     */
    public void resetServerByLastConfig() {
        // Uses the default server when the user never chose one or nothing is saved. Otherwise it
        // applies the newest saved pair without saving it again, so the order of the recent list
        // stays the same.
        if (!ServerHelper.getUserServerSetting() || ServerHelper.getSavedServers().size() == 0) {
            setCurDefaultFmServer();
        } else {
            ServerParam serverParams = ServerHelper.getSavedServers().get(0);
            String address = serverParams.mServerAddress;
            String port = serverParams.mServerPort;
            setCurServer(address, port);
        }
    }

    /**
     * 切换服务器后需要重置全局参数的服务器地址参数
     */
    void setServerToLatest() {
        if (isCurFMServer()) {
            setCurDefaultFmServer();
        } else {
            // In the custom case it uses the newest saved entry, which saveServerToGlobalAndLocal
            // puts first.
            ServerParam serverParams = ServerHelper.getSavedServers().get(0);
            String address = serverParams.mServerAddress;
            String port = serverParams.mServerPort;
            setCurServer(address, port);
        }
    }

    /**
     * Removes the pair only from the recent list and preferences; the server in the login cache is
     * not changed.
     */
    public void deleteSavedServer(ServerParam serverParams) {
        ServerHelper.deleteServer(serverParams);
    }
}
