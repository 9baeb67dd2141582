package com.drabefen.fmctv.fsutils;

import com.drabefen.manager.util.ManifestUtils;

/**
 * 渠道：中性渠道（NEUTRAL）不显示品牌、注册和忘记密码
 */
public class ChannelUtils {

    public enum Channel {
        DEFAULT, NEUTRAL
    }

    /**
     * Read from the UMS_CHANNEL meta-data of the manifest; "neutral" (any case) is the neutral
     * channel, every other value the default one.
     */
    public static Channel getChannel() {
        return "neutral".equalsIgnoreCase(ManifestUtils.getUmsChannel()) ? Channel.NEUTRAL : Channel.DEFAULT;
    }
}
