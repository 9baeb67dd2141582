package com.drabefen.fmctv.fsutils;

import com.google.gson.Gson;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.log.Logger;
import com.drabefen.manager.model.updatecenter.UpdateCenterModel;
import com.drabefen.manager.model.updatecenter.UpdateResultDto;

import okhttp3.FormBody;

/**
 * 配置中心不可用时的升级检查：向平台的升级接口（hstAnalysis + /checkUpdate）查询。
 * 结果在主线程回调；查询失败按不需要升级处理，登录可以继续。
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    public interface UpdateListener {
        void onNotUpdateNeeded();

        void onUpdateAvailable(boolean forceUpdate, String version, String[] serverList);
    }

    private UpdateListener listener;

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public void checkUpdate() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("content", new Gson().toJson(
                UpdateCenterModel.getInstance().getUpdateRequestDto(RuntimeFlags.getMode())));
        new CheckRequest().post(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String url, String result) {
                UpdateResultDto dto = null;
                try {
                    dto = new Gson().fromJson(result, UpdateResultDto.class);
                } catch (Exception e) {
                    Logger.error(TAG, "bad update answer: " + result);
                }
                UpdateListener current = listener;
                if (current == null) {
                    return;
                }
                if (dto != null && dto.isHasNewVersion() && dto.getUpdateUrl() != null) {
                    current.onUpdateAvailable(!dto.isOptionalUpdate(), dto.getNewVersion(),
                            new String[]{dto.getUpdateUrl()});
                } else {
                    current.onNotUpdateNeeded();
                }
            }

            @Override
            public void onFailure(String url, int code, String result) {
                Logger.info(TAG, "update check failed: " + code);
                UpdateListener current = listener;
                if (current != null) {
                    current.onNotUpdateNeeded();
                }
            }
        }, builder.build());
    }

    private static class CheckRequest extends BaseHttpRequest {
        void post(HttpResult result, FormBody body) {
            httpPost(result, METHOD_REQUEST_CHECK_UPDATE, body);
        }
    }
}
