/*
 * Lazily created single instance that builds update-check requests. It remembers the last non-null
 * partner id it is given, so later calls without one reuse that id.
 */
package com.drabefen.manager.model.updatecenter;

import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.ManifestUtils;
import com.drabefen.nativeapi.interfaces.ConfConfig;

public class UpdateCenterModel {
    private static UpdateCenterModel instance = null;
    /**
     * Last partner id passed to getUpdateRequestDto; null until one is passed.
     */
    Integer partnerId = null;

    private UpdateCenterModel() {
    }

    public static UpdateCenterModel getInstance() {
        if (instance == null) {
            instance = new UpdateCenterModel();
        }
        return instance;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public UpdateRequestDto getUpdateRequestDto(Integer bpartnerId) {
        UpdateRequestDto updateRequestDto = new UpdateRequestDto();
        if (bpartnerId != null) {
            updateRequestDto.setBpartnerId(bpartnerId);
            partnerId = bpartnerId;
        } else {
            // With no id passed and none stored, 0 is sent. For example, calling with 7 and then
            // with null sends 7 both times.
            int id = partnerId != null ? partnerId : 0;
            updateRequestDto.setBpartnerId(id);
        }

        // Same key choice as the configuration-center request: the manifest UMS key only on the
        // current server type reported by ServerManager.
        String appKey = ServerManager.getInstance().isCurFMServer() ?
                ManifestUtils.getUmsAppKey() : "YOUR_APP_KEY";
        updateRequestDto.setAppkey(appKey);
        updateRequestDto.setCurversion(AppUtils.getAppVersionName());
        updateRequestDto.setLang(AppUtils.getAcceptLanguageForUpdate());
        updateRequestDto.setProductid(ConfConfig.getInstance().readClientConfig().productID);
        return updateRequestDto;
    }

}
