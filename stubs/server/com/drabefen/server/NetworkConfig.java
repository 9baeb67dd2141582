// Stand-in for the meeting platform's HTTP API (see PlatformServer): the addresses the platform
// answers on, read from the app's own src/main/assets/network.xml, so that the server and the app
// agree on host, port, paths and the OAuth client.
package com.drabefen.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class NetworkConfig {

    /** The app's network.xml, relative to the project directory (Maven's working directory). */
    static final String DEFAULT_FILE = "src/main/assets/network.xml";

    /** Every leaf element of the flat root, in file order. */
    final Map<String, String> entries;

    private NetworkConfig(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    /** Reads the file named by the system property platform.networkXml, else network.xml. */
    static NetworkConfig load() {
        return load(new File(System.getProperty("platform.networkXml", DEFAULT_FILE)));
    }

    static NetworkConfig load(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(file);
            Map<String, String> entries = new LinkedHashMap<>();
            NodeList children = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node instanceof Element) {
                    entries.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
            return new NetworkConfig(entries);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file.getAbsolutePath(), e);
        }
    }

    String get(String key) {
        String value = entries.get(key);
        if (value == null) {
            throw new IllegalStateException("network.xml has no <" + key + ">");
        }
        return value;
    }

    /** Host of the interface address: the one host the whole platform answers on. */
    String host() {
        return URI.create(get("serverInterface")).getHost();
    }

    /** Port of the interface address. */
    int port() {
        int port = URI.create(get("serverInterface")).getPort();
        return port > 0 ? port : 80;
    }

    /** Path part of an absolute address element, without a trailing slash ("" for the root). */
    String path(String key) {
        return trimSlash(URI.create(get(key)).getPath());
    }

    static String trimSlash(String path) {
        if (path == null) {
            return "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
