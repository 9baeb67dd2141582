/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads). This class
 * holds the engine's state; the Robolectric shadows in this package are its JNI entry points and
 * keep no state of their own.
 */
package com.drabefen.engine;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.adaptor.ClientConfig;
import com.drabefen.nativeapi.adaptor.GetClientProperty;
import com.drabefen.nativeapi.adaptor.LocalConfig;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.adaptor.RoomConfig;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.VideoParam;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Engine {

    /**
     * Entrance config failure: no server is set to ask (no login server and no config centre).
     */
    public static final int ERR_NO_SERVER = 1;

    /**
     * The login server port used until one is set.
     */
    public static final int DEFAULT_SERVER_PORT = 1089;

    /**
     * File in the config directory where saveLoginParamFromCache keeps the login settings.
     */
    static final String LOGIN_FILE = "engine_login.properties";

    private static String configDir;
    private static ClientConfig clientConfig = defaultClientConfig();

    /**
     * Saved login settings (what ConfConfig reads) and the runtime cache (ConfDataContainer).
     */
    private static LoginParam savedLogin = defaultLoginParam();
    private static NetworkParam savedNetwork = defaultNetworkParam();
    private static LoginParam loginCache = copy(savedLogin);
    private static NetworkParam networkCache = copy(savedNetwork);

    private static RoomInfo currentRoom;
    private static VideoParam localVideoParam;

    private static final Map<String, String> netConfig = new HashMap<>();
    private static final Map<String, List<LocalEntry>> localConfig = new LinkedHashMap<>();
    private static GetClientProperty propInquiry;

    /**
     * Native objects handed out to Java (objId values), by handle; destroy removes them.
     */
    private static final Map<Integer, Object> handles = new HashMap<>();
    private static int nextHandle = 1;

    private Engine() {
    }

    /**
     * Forgets everything, as a new process would. Saved files stay where they are.
     */
    public static synchronized void reset() {
        configDir = null;
        clientConfig = defaultClientConfig();
        savedLogin = defaultLoginParam();
        savedNetwork = defaultNetworkParam();
        loginCache = copy(savedLogin);
        networkCache = copy(savedNetwork);
        currentRoom = null;
        localVideoParam = null;
        netConfig.clear();
        localConfig.clear();
        propInquiry = null;
        handles.clear();
        nextHandle = 1;
    }

    // ---- start-up ----

    /**
     * ConfDataContainer.init: clientConfigText is the app's config.xml, configDir where the engine
     * keeps its saved settings. The saved login settings are loaded into the cache.
     */
    static synchronized boolean init(String clientConfigText, String configDirectory) {
        configDir = configDirectory;
        clientConfig = parseClientConfig(clientConfigText);
        loadSavedLogin();
        loginCache = copy(savedLogin);
        networkCache = copy(savedNetwork);
        return configDir != null;
    }

    // ---- login settings ----

    static synchronized LoginParam readLoginParam() {
        return copy(savedLogin);
    }

    static synchronized NetworkParam readNetworkParam() {
        return copy(savedNetwork);
    }

    public static synchronized LoginParam getLoginCache() {
        return copy(loginCache);
    }

    static synchronized void setLoginCache(LoginParam param) {
        if (param != null) {
            loginCache = copy(param);
        }
    }

    public static synchronized NetworkParam getNetworkCache() {
        return copy(networkCache);
    }

    static synchronized void setNetworkCache(NetworkParam param) {
        if (param != null) {
            networkCache = copy(param);
        }
    }

    /**
     * Saves the cached login and network settings, in memory and in the config directory.
     */
    static synchronized void saveLoginCache() {
        savedLogin = copy(loginCache);
        savedNetwork = copy(networkCache);
        if (configDir == null) {
            return;
        }
        Properties props = new Properties();
        putFields(props, "login.", savedLogin);
        putFields(props, "network.", savedNetwork);
        try (OutputStream out = new FileOutputStream(new File(configDir, LOGIN_FILE))) {
            props.store(out, "login settings");
        } catch (Exception e) {
            // an unwritable config directory keeps the settings in memory only
        }
    }

    private static void loadSavedLogin() {
        savedLogin = defaultLoginParam();
        savedNetwork = defaultNetworkParam();
        if (configDir == null) {
            return;
        }
        File file = new File(configDir, LOGIN_FILE);
        if (!file.isFile()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            return;
        }
        getFields(props, "login.", savedLogin);
        getFields(props, "network.", savedNetwork);
    }

    // ---- client and video config ----

    static synchronized ClientConfig readClientConfig() {
        return copy(clientConfig);
    }

    static synchronized void applyVideoParam(VideoParam param) {
        if (param != null) {
            localVideoParam = copy(param);
        }
    }

    /**
     * The last applied video parameters, or defaults within the client config's video size.
     */
    static synchronized VideoParam readVideoParam(byte deviceId) {
        if (localVideoParam != null) {
            return copy(localVideoParam);
        }
        VideoParam param = new VideoParam();
        param.width = Math.min(640, clientConfig.config.videoWidth);
        param.heigth = Math.min(480, clientConfig.config.videoHeight);
        param.frameRate = 15;
        param.bitrate = 360000;
        param.encoderID = 3;
        param.keyFrameInterval = param.frameRate * 2;
        return param;
    }

    // ---- room ----

    static synchronized RoomInfo getCurrentRoom() {
        if (currentRoom == null) {
            RoomInfo empty = new RoomInfo();
            empty.roomName = "";
            empty.roomNodeID = "";
            return empty;
        }
        return copy(currentRoom);
    }

    public static synchronized RoomInfo peekCurrentRoom() {
        return currentRoom == null ? null : copy(currentRoom);
    }

    static synchronized boolean setCurrentRoom(RoomInfo roomInfo) {
        if (roomInfo == null) {
            return false;
        }
        currentRoom = copy(roomInfo);
        return true;
    }

    /**
     * Makes the room with this id (on this node) the current one, keeping what is known of it.
     */
    static synchronized boolean setCurrentRoomById(long roomID, String nodeId) {
        if (roomID <= 0) {
            return false;
        }
        RoomInfo room = currentRoom != null && currentRoom.roomID == roomID ? currentRoom : new RoomInfo();
        room.roomID = roomID;
        room.roomNodeID = nodeId;
        if (room.roomName == null) {
            room.roomName = "";
        }
        currentRoom = room;
        return true;
    }

    // ---- config channel ----

    static synchronized void configSet(String key, String value) {
        netConfig.put(key, value);
    }

    static synchronized String configGet(String key) {
        return netConfig.get(key);
    }

    static synchronized void configRemove(String key) {
        netConfig.remove(key);
    }

    /**
     * Clears the synced settings; local (conditional) settings stay.
     */
    static synchronized void configClear() {
        netConfig.clear();
    }

    static synchronized void setPropInquiry(GetClientProperty inquiry) {
        propInquiry = inquiry;
    }

    /**
     * Adds a value for code, valid when all its conditions hold; a value with the same conditions
     * replaces the earlier one.
     */
    static synchronized void localSet(String code, LocalConfig.Condition[] conditions, String value) {
        if (code == null) {
            return;
        }
        List<LocalEntry> entries = localConfig.computeIfAbsent(code, k -> new ArrayList<>());
        LocalEntry entry = new LocalEntry(conditions, value);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).sameConditions(entry)) {
                entries.set(i, entry);
                return;
            }
        }
        entries.add(entry);
    }

    /**
     * The first value of code whose conditions all hold for this client, asking the property
     * inquiry interface for each named property; null when none holds.
     */
    static String localGet(String code) {
        List<LocalEntry> entries;
        GetClientProperty inquiry;
        synchronized (Engine.class) {
            List<LocalEntry> stored = localConfig.get(code);
            if (stored == null) {
                return null;
            }
            entries = new ArrayList<>(stored);
            inquiry = propInquiry;
        }
        for (LocalEntry entry : entries) {
            if (entry.holds(inquiry)) {
                return entry.value;
            }
        }
        return null;
    }

    private static final class LocalEntry {
        final String[] properties;
        final String[] values;
        final String value;

        LocalEntry(LocalConfig.Condition[] conditions, String value) {
            int n = conditions == null ? 0 : conditions.length;
            properties = new String[n];
            values = new String[n];
            for (int i = 0; i < n; i++) {
                properties[i] = conditions[i] == null ? null : conditions[i].getProperty();
                values[i] = conditions[i] == null ? null : conditions[i].getValue();
            }
            this.value = value;
        }

        boolean holds(GetClientProperty inquiry) {
            for (int i = 0; i < properties.length; i++) {
                if (properties[i] == null) {
                    continue;
                }
                String actual = inquiry == null ? null : inquiry.getPropertyValue(properties[i]);
                if (actual == null || !actual.equals(values[i])) {
                    return false;
                }
            }
            return true;
        }

        boolean sameConditions(LocalEntry other) {
            return java.util.Arrays.equals(properties, other.properties)
                    && java.util.Arrays.equals(values, other.values);
        }
    }

    // ---- crash capture ----

    /** The stand-in has no native code to crash, so the callback is never called. */
    static int initCrashHelper(String dir, Method callback) {
        if (dir == null || !new File(dir).isDirectory() || callback == null
                || !Modifier.isStatic(callback.getModifiers())) {
            return -1;
        }
        return 0;
    }

    // ---- entrance config ----

    /**
     * Starts an entrance config request for the login server now in the cache and answers it
     * through notify on the main looper, unless the request is destroyed first. A server the user
     * set is first asked on an engine thread whether it runs a config centre: when none of its
     * addresses does, nothing answers and the caller's own wait runs out.
     */
    static int requestEntranceConfig(final com.drabefen.nativeapi.interfaces.EntranceConfigNotify notify) {
        final String[] answer;
        final boolean userSet;
        final int handle;
        synchronized (Engine.class) {
            answer = entranceAnswer();
            userSet = loginCache.setServerAddr;
            handle = newHandle(notify);
        }
        final Runnable reply = () -> {
            if (!isLive(handle) || notify == null) {
                return;
            }
            if (answer == null) {
                notify.onEntranceConfigFailed(ERR_NO_SERVER);
            } else {
                notify.onEntranceConfigRep(answer[0], answer[1]);
            }
        };
        if (answer == null || !userSet) {
            new Handler(Looper.getMainLooper()).post(reply);
            return handle;
        }
        Thread probe = new Thread(() -> {
            String entrance = "private".equals(answer[0]) ? "/fmapi/servers/addresses" : "/conf/v2/servers/addresses";
            for (String url : answer[1].split(";")) {
                int status = postStatus(url + entrance);
                if (status > 0 && status != HttpURLConnection.HTTP_NOT_FOUND) {
                    new Handler(Looper.getMainLooper()).post(reply);
                    return;
                }
            }
        }, "engine-entrance");
        probe.setDaemon(true);
        probe.start();
        return handle;
    }

    /**
     * {platformType, ';'-separated entry URLs}, or null when there is no server to ask. A server
     * the user set answers with its own address ("public" when it is one of the client config's
     * default servers, else "private"); the default server answers with the app's config centre
     * (configCenterUrl in assets/network.xml).
     */
    private static String[] entranceAnswer() {
        LoginParam login = loginCache;
        NetworkParam network = networkCache;
        if (login.setServerAddr) {
            if (isEmpty(login.lastServerAddr)) {
                return null;
            }
            StringBuilder urls = new StringBuilder();
            boolean isDefault = false;
            for (String address : login.lastServerAddr.split(";")) {
                address = address.trim();
                if (address.isEmpty()) {
                    continue;
                }
                String withPort = hasPort(address) || !network.setServerPort
                        ? address : address + ":" + network.serverPort;
                isDefault |= isDefaultServer(address) || isDefaultServer(withPort);
                if (urls.length() > 0) {
                    urls.append(';');
                }
                urls.append(address.contains("://") ? address : "http://" + withPort);
            }
            if (urls.length() == 0) {
                return null;
            }
            return new String[]{isDefault ? "public" : "private", urls.toString()};
        }
        String configCentre = networkConfig().get("configCenterUrl");
        if (isEmpty(configCentre)) {
            return null;
        }
        return new String[]{"public", configCentre.trim()};
    }

    private static boolean isDefaultServer(String address) {
        if (clientConfig.lsDefServer == null) {
            return false;
        }
        for (String server : clientConfig.lsDefServer) {
            if (address.equalsIgnoreCase(server)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPort(String address) {
        if (address.contains("://")) {
            return true;
        }
        int colon = address.lastIndexOf(':');
        return colon > 0 && address.indexOf(':') == colon;
    }

    // ---- handles ----

    /**
     * Registers a native object for Java and returns its objId (never 0).
     */
    public static synchronized int newHandle(Object object) {
        int handle = nextHandle++;
        handles.put(handle, object);
        return handle;
    }

    public static synchronized boolean isLive(int handle) {
        return handles.containsKey(handle);
    }

    public static synchronized void destroyHandle(int handle) {
        handles.remove(handle);
    }

    // ---- defaults and parsing ----

    private static LoginParam defaultLoginParam() {
        LoginParam param = new LoginParam();
        param.lastUserName = "";
        param.userPassword = "";
        param.lastNickName = "";
        param.roomPassword = "";
        param.lastServerAddr = "";
        param.loginAddrLink = "";
        return param;
    }

    private static NetworkParam defaultNetworkParam() {
        NetworkParam param = new NetworkParam();
        param.serverPort = DEFAULT_SERVER_PORT;
        return param;
    }

    private static ClientConfig defaultClientConfig() {
        ClientConfig config = new ClientConfig();
        config.productID = "";
        config.productName = "";
        config.clientVersion = "";
        config.lsDefServer = new String[0];
        config.config = new RoomConfig();
        config.config.enableVideo = 1;
        config.config.videoWidth = 1280;
        config.config.videoHeight = 720;
        return config;
    }

    /**
     * Reads the client config from the config.xml text: leaf elements productId (or productID),
     * productName, clientVersion, initWndMode, enableVideo, videoWidth, videoHeight, and one
     * server element per default server. Missing ones keep their defaults.
     */
    static ClientConfig parseClientConfig(String text) {
        ClientConfig config = defaultClientConfig();
        if (isEmpty(text)) {
            return config;
        }
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return config;
        }
        List<String> servers = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (hasChildElements(element)) {
                continue;
            }
            String value = element.getTextContent().trim();
            switch (element.getTagName().toLowerCase()) {
                case "productid":
                    config.productID = value;
                    break;
                case "productname":
                    config.productName = value;
                    break;
                case "clientversion":
                    config.clientVersion = value;
                    break;
                case "server":
                    if (!value.isEmpty()) {
                        servers.add(value);
                    }
                    break;
                case "initwndmode":
                    config.initWndMode = parseInt(value, config.initWndMode);
                    break;
                case "enablevideo":
                    config.config.enableVideo = parseInt(value, config.config.enableVideo);
                    break;
                case "videowidth":
                    config.config.videoWidth = parseInt(value, config.config.videoWidth);
                    break;
                case "videoheight":
                    config.config.videoHeight = parseInt(value, config.config.videoHeight);
                    break;
                default:
                    break;
            }
        }
        config.lsDefServer = servers.toArray(new String[0]);
        return config;
    }

    /**
     * The app's assets/network.xml: the text of each element of its root, by name (empty when it
     * can't be read).
     */
    static Map<String, String> networkConfig() {
        Map<String, String> config = new HashMap<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("network.xml")) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    config.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent().trim());
                }
            }
        } catch (Exception e) {
            // no config: only user-set servers can be reached
        }
        return config;
    }

    /**
     * The access token that the OAuth token endpoint at url grants the account, as the app's
     * OAuth client of network.xml: "" when refused, null when the server can't be reached.
     */
    static String passwordToken(String url, Map<String, String> config, String user, String password) {
        String answer = call("POST", url, "grant_type=password&username=" + encode(user)
                + "&password=" + encode(password == null ? "" : password), clientAuthorization(config));
        if (answer == null) {
            return null;
        }
        try {
            return new JSONObject(answer).optString("access_token");
        } catch (Exception e) {
            return "";
        }
    }

    /** Basic authorization as the app's OAuth client (network.xml oauthId and oauthValue). */
    static String clientAuthorization(Map<String, String> config) {
        return "Basic " + Base64.getEncoder().encodeToString(
                (config.get("oauthId") + ":" + config.get("oauthValue")).getBytes(StandardCharsets.UTF_8));
    }

    /** The answer body (also of a refusal), or null when the server can't be reached. */
    static String call(String method, String url, String form, String authorization) {
        try {
            HttpURLConnection connection = open(method, url, form, authorization);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The HTTP status of an empty POST to url, or -1 when the server can't be reached. */
    static int postStatus(String url) {
        try {
            HttpURLConnection connection = open("POST", url, "", null);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A request to url, sent with its form (if any) and authorization (if any). */
    private static HttpURLConnection open(String method, String url, String form, String authorization)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static boolean hasChildElements(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- JNI-style copies: every read hands Java a new object ----

    /**
     * A copy of a plain public-field data object; nested data objects are copied too.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T source) {
        if (source == null) {
            return null;
        }
        Class<?> type = source.getClass();
        if (type.isArray()) {
            int length = Array.getLength(source);
            Object result = Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(result, i, copyValue(Array.get(source, i)));
            }
            return (T) result;
        }
        try {
            T result = (T) type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.set(result, copyValue(field.get(source)));
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot copy " + type, e);
        }
    }

    private static Object copyValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character || value instanceof Enum) {
            return value;
        }
        if (value.getClass().isArray() || value.getClass().getName().startsWith("com.drabefen.nativeapi.")) {
            return copy(value);
        }
        return value;
    }

    private static void putFields(Properties props, String prefix, Object source) {
        for (Field field : source.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(source);
                if (value != null) {
                    props.setProperty(prefix + field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
    }

    private static void getFields(Properties props, String prefix, Object target) {
        for (Field field : target.getClass().getFields()) {
            String value = props.getProperty(prefix + field.getName());
            if (value == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(target, value);
                } else if (type == boolean.class) {
                    field.setBoolean(target, Boolean.parseBoolean(value));
                } else if (type == int.class) {
                    field.setInt(target, Integer.parseInt(value));
                } else if (type == long.class) {
                    field.setLong(target, Long.parseLong(value));
                } else if (type == byte.class) {
                    field.setByte(target, Byte.parseByte(value));
                }
            } catch (Exception e) {
                // a damaged entry keeps its default
            }
        }
    }
}
