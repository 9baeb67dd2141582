/*
 * Drives the config-center flow: resolving config server addresses, fetching net and local
 * configuration over HTTP, and caching local configuration and pushing it into the native config
 * channel. obtainConfigAddress tries entrance URLs in order through GetConfigAddressCallBack,
 * which saves the returned addresses and completes the ProcessTask. obtainNetConfig replaces the
 * ConfigChannelModel contents with the response. obtainLocalConfig sends the cached
 * featureVersion; when the server says the cache is not latest, it rewrites localConfig.txt and
 * passes the features to setToFrameCore. keyList holds the feature keys from the last
 * setToFrameCore, for testConfigLocal to log.
 */
package com.drabefen.manager.model.configCenter;

import com.google.gson.Gson;
import com.drabefen.log.Logger;
import com.drabefen.http.AnalyticHttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.manager.Process.ProcessTask;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.manager.model.ConfigChannelModel;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.IoUtils;
import com.drabefen.manager.util.SDUtils;
import com.drabefen.nativeapi.adaptor.LocalConfig;
import com.drabefen.nativeapi.interfaces.ConfigChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 配置中心管理类
 */
public class ConfigModel {

    public static final String FSMEETING_CONFIG_LOCAL_FILE_NAME = "localConfig.txt";

    private static ConfigModel instance = null;
    private List<String> keyList = new ArrayList<>();
    /**
     * A single callback shared by every obtainLocalConfig call. Failures are ignored, so the
     * cached file and native config stay as they were.
     */
    private BaseHttpRequest.HttpResult localConfigCallback = new BaseHttpRequest.HttpResult() {

        @Override
        public void onFailure(String URL, int errCode, String message) {
        }

        @Override
        public void onSuccess(String URL, String result) {
            try {
                Gson gson = new Gson();
                ConfigLocalResultDto configLocalResultDto = gson.fromJson(result, ConfigLocalResultDto.class);
                Logger.info("Config", "Server Get " + result);
                // When isLatest is true, nothing is rewritten. A parse error or missing result
                // throws inside the try and is only logged.
                if (!configLocalResultDto.getResult().isLatest()) {

                    setLocalConfigToFile(configLocalResultDto.getResult());
                    setToFrameCore(configLocalResultDto.getResult());
                }
            } catch (Exception e) {
                Logger.info("ConfigModel", "catch exception " + e.getMessage());
            }
        }
    };


    public static ConfigModel getInstance() {
        if (instance == null) {
            instance = new ConfigModel();
        }
        return instance;
    }

    private ConfigModel() {
        // Building the model registers ConfigGetDeviceParam, so the native config channel's
        // property queries are answered from DeviceInfo fields.
        ConfigChannel.getInstance().setPropInquiryInterface(new ConfigGetDeviceParam());
    }

    /**
     * 设置localConfig中featureVersion为0
     */
    public void freshFeatureVersion() {
        // Keeps the rest of the cached config and resets only the version to 0, so the next
        // ConfigLocalRequestDto reports 0. Does nothing when no cache exists.
        ConfigLocalDto configLocalDto = getLocalConfigFromFile();
        if (configLocalDto == null) {
            return;
        }
        configLocalDto.setFeatureVersion(0);
        setLocalConfigToFile(configLocalDto);
    }

    /**
     * Returns 0 when the file is missing or cannot be deserialized.
     */
    public int getFeatureVersion() {
        ConfigLocalDto configLocalDto = getLocalConfigFromFile();
        if (configLocalDto == null) {
            return 0;
        }
        return configLocalDto.getFeatureVersion();
    }


    /**
     * Returns null both when the file does not exist and when reading or casting it fails, because
     * those exceptions are caught and only logged.
     */
    public ConfigLocalDto getLocalConfigFromFile() {
        String path = SDUtils.getConfigDir() + File.separator + FSMEETING_CONFIG_LOCAL_FILE_NAME;
        File configFile = new File(path);
        if (!configFile.exists()) {
            return null;
        }
        ConfigLocalDto configLocalDto = null;
        try {
            configLocalDto = (ConfigLocalDto) IoUtils.readObject(configFile);
        } catch (Exception e) {
            Logger.error("ConfigModel", "catch Exception\n" + e.getMessage());
        }
        return configLocalDto;
    }

    /**
     * 根据配置中心入口地址，获取逻辑配置服务器地址
     *
     * @param urls 配置服务器地址
     */
    public void obtainConfigAddress(String[] urls, ProcessTask processTask) {
        // Only the first URL is requested here; the callback moves on to later ones. A null or
        // empty array sends nothing and never completes processTask.
        if (urls != null && urls.length > 0) {
            new AnalyticHttpRequest().getServerAddress(new GetConfigAddressCallBack(urls, processTask), new ServerAddressRequestDto(), urls[0]);
        }
    }

    /**
     * 向配置中心请求本地配置
     */
    public void obtainLocalConfig(String address) {
        // There is no ProcessTask, so the outcome is visible only through the file and native
        // config that localConfigCallback updates.
        new AnalyticHttpRequest().getLocalConfigFromConfigCenter(localConfigCallback, new ConfigLocalRequestDto(), address);
    }

    /**
     * 根据配置中心 逻辑服务器地址，获取远程配置，并写入帧核
     *
     * @param processTask
     * @param dto
     * @param url
     */
    public void obtainNetConfig(ProcessTask processTask, ConfigNetRequestDto dto, String url) {
        new AnalyticHttpRequest().getNetConfigFromConfigCenter(new ConfigNetCallback(processTask), dto, url);
    }

    /**
     * The old file is deleted before the write. A failed write is only logged, which leaves no
     * cache at all.
     */
    public void setLocalConfigToFile(ConfigLocalDto configLocalDto) {
        if (configLocalDto == null) {
            return;
        }
        String path = SDUtils.getConfigDir() + File.separator + FSMEETING_CONFIG_LOCAL_FILE_NAME;
        File configFile = new File(path);
        if (configFile.exists()) {
            configFile.delete();
        }
        try {
            IoUtils.writeObject(configLocalDto, configFile);
        } catch (Exception e) {
            Logger.error("ConfigModel", "catch Exception\n" + e.getMessage());
        }
    }

    /**
     * Turns each feature key into a LocalConfig with one Value per condition-and-value entry, each
     * carrying its conditions as property and value pairs. In parallel it builds a log string,
     * then replaces the config held by ConfigChannelModel. A null dto or null features returns
     * early and leaves both keyList and native config untouched.
     */
    public void setToFrameCore(ConfigLocalDto configLocalDto) {
        if (configLocalDto == null) {
            return;
        }
        Map<String, List<ConfigLocalDto.ConditionAndValue>> features = configLocalDto.getFeatures();
        if (features == null) {
            return;
        }

        // Cleared here so keyList reflects only this call's keys.
        keyList.clear();

        StringBuilder log = new StringBuilder();
        log.append("{");

        ArrayList<LocalConfig> localConfigs = new ArrayList<>();
        for (String s : features.keySet()) {
            log.append(s);
            log.append(":[");

            keyList.add(s);

            LocalConfig localConfig = new LocalConfig();
            localConfig.setCode(s);
            ArrayList<LocalConfig.Value> values = new ArrayList<>();

            List<ConfigLocalDto.ConditionAndValue> conditionAndValues = features.get(s);

            for (ConfigLocalDto.ConditionAndValue conditionAndValue : conditionAndValues) {
                log.append("{ conditions:{");

                LocalConfig.Value value = new LocalConfig.Value();
                // Gson parses JSON numbers into untyped values as Double, which is why the Double
                // check follows.
                String realValue = conditionAndValue.getValue().toString();
                // 如果value是Integer类型传过来会变成Double，而在native  解析时，只认Int类型，所以去掉小数点。
                if (conditionAndValue.getValue() instanceof Double) {
                    Double result = (Double) conditionAndValue.getValue();
                    // A whole number such as 3.0 becomes "3", while 3.5 stays "3.5". A value
                    // outside int range, such as 1.0E10, truncates to a different int, fails the
                    // 1E-11 test and keeps its Double text.
                    if (Math.abs(result - result.intValue()) < 1E-11)
                        realValue = String.valueOf(result.intValue());
                }
                value.setValue(realValue);
                Map<String, String> condition = conditionAndValue.getConditions();
                // Sized to the map and filled in the map's iteration order, with i counting the
                // slots filled.
                LocalConfig.Condition[] conditions = new LocalConfig.Condition[condition.size()];
                Iterator<String> iterator = condition.keySet().iterator();

                int i = 0;
                while (iterator.hasNext()) {
                    String property = iterator.next();
                    conditions[i] = new LocalConfig.Condition();
                    conditions[i].setValue(condition.get(property));
                    conditions[i].setProperty(property);
                    i++;
                    log.append(property);
                    log.append(":");
                    log.append(condition.get(property));
                    log.append(",");
                }
                log.append("}, value:");
                log.append(conditionAndValue.getValue().toString());
                log.append("},");
                value.setConditions(conditions);
                values.add(value);
            }
            log.append("],");
            localConfig.setValues(values);
            localConfigs.add(localConfig);

        }
        Logger.info("Config", "Local Set " + log + "}");

        ConfigChannelModel.getInstance().setLocalConfig(localConfigs);
    }

    /**
     * Logs what the native channel returns for each key that the last setToFrameCore pushed.
     */
    public void testConfigLocal() {
        for (String key : keyList) {
            Logger.info("Config", "Local Get: " + key + ":" + ConfigChannel.getInstance().localGet(key));
        }
    }

    /**
     * Tries the entrance URLs one at a time, using index to point at the URL currently being
     * requested; the same instance is reused for each retry.
     */
    class GetConfigAddressCallBack implements BaseHttpRequest.HttpResult {
        ProcessTask processTask;
        String[] urls;
        int index = 0;

        public GetConfigAddressCallBack(String[] urls, ProcessTask processTask) {
            this.urls = urls;
            this.processTask = processTask;
        }

        @Override
        public void onFailure(String url, int errorCode, String message) {
            // 非FM服务器且还有备用地址时，请求下一个地址
            if (!ServerManager.getInstance().isCurFMServer() && urls != null && urls.length > index + 1) {
                index++;
                AnalyticHttpRequest analyticHttpRequest = new AnalyticHttpRequest();
                analyticHttpRequest.getServerAddress(this, new ServerAddressRequestDto(), this.urls[index]);
                return;
            }

            Logger.info("ConfigCenter", "getServerAddressCallback errorCode: " + errorCode);

            if (processTask != null) {
                processTask.complete(false, message);
            }
        }

        @Override
        public void onSuccess(String url, String result) {
            Logger.info("ConfigCenter", result);

            try {
                Gson gson = new Gson();
                ServerAddressResultDto serverAddressResultDto = gson.fromJson(result, ServerAddressResultDto.class);

                // 将配置地址，保存到本地，
                Map<String, String> urlResult = new HashMap<>();
                List<ServerAddressResultDto.Result> results = serverAddressResultDto.getResult();
                for (ServerAddressResultDto.Result result_Temp : results) {
                    if (result_Temp.getAddresses() != null && result_Temp.getAddresses().size() >= 1) {
                        // Keeps only the first address URL for each result type, and a later
                        // result with the same type overwrites an earlier one.
                        urlResult.put(result_Temp.getType(), result_Temp.getAddresses().get(0).getUrl());
                    }
                }

                // 更新Interface接口地址及服务器地址配置
                if (urlResult.containsKey("INTERFACE_HOMEPAGE")) {
                    // The interface base address is updated only when the response includes that
                    // type; the full map then goes to ServerConfig.
                    BaseHttpRequest.updateServerinterface(urlResult.get("INTERFACE_HOMEPAGE"));
                }
                ServerConfig.updateAddress(BaseApplication.getContext(), urlResult);
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or update failure completes the task with false and returns, so the
                // success completion below is skipped.
                processTask.complete(false, e.getMessage());
                return;
            }


            if (processTask != null) {
                // Completes with the URL that answered, which can be a fallback rather than the
                // first one.
                processTask.complete(true, "", urls[index]);
            }
        }
    }

    /**
     * Completes its ProcessTask with the outcome of one net-config request.
     */
    class ConfigNetCallback implements BaseHttpRequest.HttpResult {
        ProcessTask processTask;

        public ConfigNetCallback(ProcessTask processTask) {
            this.processTask = processTask;
        }

        @Override
        public void onFailure(String url, int errorCode, String message) {
            processTask.complete(false, message);
            Logger.error("Config", "Set " + message);
        }

        @Override
        public void onSuccess(String url, String result) {
            try {
                Gson gson = new Gson();
                ConfigNetResultDto configNetResultDto = gson.fromJson(result, ConfigNetResultDto.class);
                Logger.info("Config", "Set " + gson.toJson(configNetResultDto.resultToMap()));
                ConfigChannelModel configChannelModel = ConfigChannelModel.getInstance();
                // Clearing before setting ensures that keys missing from the new response do not
                // remain from an earlier load.
                configChannelModel.clear();
                configChannelModel.setConfigByMap(configNetResultDto.resultToMap());
                if (processTask != null) {
                    processTask.complete(true, "");
                }
            } catch (Exception e) {
                Logger.error("Config", "Set " + e.getMessage());
                processTask.complete(false, e.getMessage());
            }
        }
    }
}
