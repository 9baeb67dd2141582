/*
 * Keeps the most recently used server address and port pairs, at most three and newest first, in a
 * static list loaded once from shared preferences when the class initializes. Each change to the
 * list rewrites the whole preference as "address,port;" entries. A separate boolean preference
 * records whether the user chose a server. getSavedServers returns a new ArrayList each time, so
 * callers cannot change the stored list through it.
 */
package com.drabefen.manager.server;

import com.drabefen.log.Logger;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.util.ShareUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class ServerHelper {
    private static final String TAG = "ServerHelper";
    private static final int MAX_SAVE_SERVER = 3;

    private static String XML_SERVER_ADDRESS_AND_PORT = "server_address_and_port";
    private static String XML_USER_SERVER_SETTING = "server_auto_server_setting";

    /**
     * This is filled during class initialization, so BaseApplication.getContext() must already
     * work the first time this class is used.
     */
    private static LinkedList<ServerParam> serverParams = getLocalServer();

    private ServerHelper() {
        throw new RuntimeException("do not allow to create ServerHelper instance");
    }

    /**
     * 获取本地记录的服务器列表
     *
     * @return 服务器列表
     */
    static List<ServerParam> getSavedServers() {
        return new ArrayList<>(serverParams);
    }

    /**
     * 获取本地记录的服务器列表
     *
     * @return 链表
     */
    private static LinkedList<ServerParam> getLocalServer() {
        String serverAndPort = ShareUtil.getString(BaseApplication.getContext(), XML_SERVER_ADDRESS_AND_PORT, "");
        Logger.log(TAG, serverAndPort);
        // This parses the format that saveServerToLocal writes. For example,
        // "hostA,1089;hostB,443;" gives two entries. Pieces with fewer than two comma fields, such
        // as the single piece an empty preference gives, are skipped, and any fields after the
        // second are ignored.
        String[] ss = serverAndPort.split(";");
        LinkedList<ServerParam> localHostParams = new LinkedList<>();
        for (String sss : ss) {
            String[] strings = sss.split(",");
            if (strings.length < 2) {
                continue;
            }
            localHostParams.add(new ServerParam(strings[0], strings[1]));
        }
        return localHostParams;
    }

    /**
     * 保存服务器地址到“集合”（最近使用的服务器列表）中
     *
     * @param address 地址
     * @param port    端口
     */
    private static void saveServerToList(String address, String port) {
        // remove depends on ServerParam equality, so a repeated pair moves to the front instead of
        // appearing twice. Example: [A,B,C] plus B gives [B,A,C]; then plus D gives [D,B,A,C], and
        // C is dropped.
        ServerParam pack = new ServerParam(address, port);
        //清除重复记录
        serverParams.remove(pack);
        serverParams.offerFirst(pack);
        //清除超长记录
        if (serverParams.size() > MAX_SAVE_SERVER) {
            serverParams.pollLast();
        }
    }

    /**
     * 将列表中服务器地址数据写入文件保存至本地，以供下一次启动时初始化本地数据
     */
    private static void saveServerToLocal() {
        StringBuilder addressesAndPortBuilder = new StringBuilder(256);
        for (ServerParam localHostParam : serverParams) {
            addressesAndPortBuilder.append(localHostParam.mServerAddress).append(",");
            addressesAndPortBuilder.append(localHostParam.mServerPort).append(";");
        }

        // Entries are written in list order, so the first entry read back after a restart is the
        // most recent one.
        ShareUtil.setShare(BaseApplication.getContext(), XML_SERVER_ADDRESS_AND_PORT, addressesAndPortBuilder.toString());

    }

    /**
     * 将服务器地址以及端口号保存至XML文件中
     *
     * @param address 服务器地址
     * @param port    服务器端口
     */
    static void saveAddressAndPortToLocal(String address, String port) {
        saveServerToList(address, port);
        saveServerToLocal();
    }

    /**
     * Removal uses ServerParam equality. If nothing matches, nothing is removed, but the
     * preference is still rewritten.
     */
    static void deleteServer(ServerParam serverParams) {
        ServerHelper.serverParams.remove(serverParams);
        saveServerToLocal();
    }

    static boolean getUserServerSetting() {
        return ShareUtil.getBoolean(BaseApplication.getContext(), XML_USER_SERVER_SETTING, false);
    }

    static void setUserServerSetting(boolean serverSetting) {
        ShareUtil.setShare(BaseApplication.getContext(), XML_USER_SERVER_SETTING, serverSetting);
    }

}
