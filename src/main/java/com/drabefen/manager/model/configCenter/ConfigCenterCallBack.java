/*
 * Receives the native answer to a config-center entrance query and finishes the given ProcessTask
 * with it. A failure completes the task with false and the result code as text. A reply completes
 * it with true, the raw address string and that string split on semicolons. When the platform type
 * is "public" and the current server is not the FM server, it first adds the cached last login
 * server address to the public-cloud server list.
 */
package com.drabefen.manager.model.configCenter;

import com.drabefen.log.Logger;
import com.drabefen.manager.Process.ProcessTask;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.EntranceConfigNotify;

/**
 * 配置中心入口，地址的回调
 */
public class ConfigCenterCallBack implements EntranceConfigNotify {

    public static final String CONFIG_CENTER_ADDRESS = "address";

    /**
     * The task is supplied by the creator, and each callback completes it exactly once.
     */
    ProcessTask processTask;

    public ConfigCenterCallBack(ProcessTask processTask) {
        this.processTask = processTask;
    }

    @Override
    public void onEntranceConfigFailed(int result) {
        Logger.info("ConfigCenter", "onEntranceConfigFailed result: " + result);
        // The numeric code is passed on as its decimal string, so 404 becomes "404".
        processTask.complete(false, "" + result);
    }

    @Override
    public void onEntranceConfigRep(String platformType, String address) {
        Logger.info("ConfigCenter", "onEntranceConfigRep platformType: " + platformType + ". address: " + address);
        if ("public".equals(platformType)) {
            if (!ServerManager.getInstance().isCurFMServer()) {
                // 将缓存的登录服务器地址加入公有云服务器列表
                LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
                ServerConfig.addPublicCloudServer(BaseApplication.getContext(), loginParam.lastServerAddr);
            }
        }

        // For example, "a;b" gives ["a", "b"], and a string with no semicolon gives a one-element
        // array holding the whole string.
        String[] addressArray = address.split(";");

        processTask.complete(true, address, addressArray);
    }

}
