/*
 * Reads the product ID and name from the meeting core's client config on each call, returning ""
 * when the read fails or a field is null.
 */
package com.drabefen.manager.util;

import com.drabefen.nativeapi.adaptor.ClientConfig;
import com.drabefen.nativeapi.interfaces.ConfConfig;

/**
 * Product identity from the meeting core's client config.
 */
public class ClientConfigUtils {

    private ClientConfigUtils() {
    }

    public static String getProductId() {
        ClientConfig config = readClientConfig();
        return config != null && config.productID != null ? config.productID : "";
    }

    public static String getProductName() {
        ClientConfig config = readClientConfig();
        return config != null && config.productName != null ? config.productName : "";
    }

    private static ClientConfig readClientConfig() {
        try {
            return ConfConfig.getInstance().readClientConfig();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            return null;
        }
    }
}
