/*
 * Carries an update check answer: whether a newer version exists, whether updating is optional,
 * and that version's number, title, description and update URL.
 */
package com.drabefen.manager.model.updatecenter;

/**
 * 检查升级的返回（Gson）
 */
public class UpdateResultDto {

    /**
     * Fields missing from the data keep false or null.
     */
    private boolean hasNewVersion;
    private boolean optionalUpdate;
    private String newVersion;
    private String title;
    private String desc;
    private String updateUrl;

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public boolean isOptionalUpdate() {
        return optionalUpdate;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
