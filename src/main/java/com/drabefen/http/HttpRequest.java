/*
 * Each call builds a path and, for writes, a form body, then hands them to httpGet, httpPost,
 * httpPut or httpDelete in BaseHttpRequest. The base class also supplies METHOD_LOGIN and delivers
 * results to HttpResult. The list calls add page, size and roomName through pageQuery. Room create
 * and modify share roomForm, which sends only the fields of ReqRoomInfo that are not null.
 * Per-room calls address /rooms/<id>, with suffixes for sub-resources.
 */
package com.drabefen.http;

import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ReqRoomInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.FormBody;

/**
 * 会议平台接口：登录（OAuth）、用户信息、注册、会议室列表及会议室的增删改查。
 * 路径拼在 serverInterface 之后；含 "/open/" 的路径用客户端凭证（Basic），其余用登录令牌（Bearer）。
 */
public class HttpRequest extends BaseHttpRequest {

    private static final String METHOD_USER_INFO = "/users/current";
    private static final String METHOD_VERIFY_CODE = "/open/smsservice/getverifycode";
    private static final String METHOD_REGISTER_MOBILE = "/open/users/v2";
    private static final String METHOD_ATTEND_ROOMS = "/rooms/attend";
    private static final String METHOD_CREATED_ROOMS = "/rooms/created";
    private static final String METHOD_ROOMS = "/rooms";
    private static final String METHOD_INVITE_CODE = "/invitecode";

    /**
     * 用户名密码登录，成功后令牌保存在 {@link BaseHttpRequest#loginInfo}
     */
    public void login(HttpResult listener, String username, String password) {
        FormBody.Builder builder = new FormBody.Builder();
        // These are the form fields of the OAuth password grant: grant_type plus the user's name
        // and password.
        builder.add("grant_type", "password");
        builder.add("username", username);
        builder.add("password", password);
        httpPost(listener, METHOD_LOGIN, builder.build());
    }

    /**
     * 当前登录用户的信息，result 为 {companyId, displayName, userLevel, ...}
     */
    public void getUserInfo(HttpResult listener) {
        httpGet(listener, METHOD_USER_INFO);
    }

    /**
     * 向手机号发送验证码；type 为 "password" 时验证码即注册后的登录密码
     */
    public void getVerifyCode(HttpResult listener, String mobile, String type) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobile", mobile);
        builder.add("type", type);
        httpPost(listener, METHOD_VERIFY_CODE, builder.build());
    }

    /**
     * 手机号注册，password 为短信收到的验证码
     *
     * @param source     注册来源
     * @param companyId  加入的企业编号，null 为默认企业
     */
    public void registerMobile(HttpResult listener, String mobile, String password, String source,
                               String companyId) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobile", mobile);
        builder.add("password", password);
        builder.add("source", source);
        if (companyId != null) {
            builder.add("companyId", companyId);
        }
        httpPost(listener, METHOD_REGISTER_MOBILE, builder.build());
    }

    /**
     * 可参加的会议室，按页获取（页号从 1 开始）；报文的 totalCount 为会议室总数
     *
     * @param roomName 按名称筛选，null 为不筛选
     */
    public void getRoomList(HttpResult listener, String roomName, int page, int size) {
        // For example, getRoomList(l, "A B", 1, 20) requests
        // "/rooms/attend?page=1&size=20&roomName=A+B".
        httpGet(listener, METHOD_ATTEND_ROOMS + pageQuery(roomName, page, size));
    }

    /**
     * 我创建的会议室，按页获取
     *
     * @param roomName 按名称筛选，null 为不筛选
     */
    public void getMyCreateRooms(HttpResult listener, String roomName, int page, int size) {
        httpGet(listener, METHOD_CREATED_ROOMS + pageQuery(roomName, page, size));
    }

    /**
     * 创建会议室，result 为新会议室（ResRoomInfo）
     */
    public void createRoom(HttpResult listener, ReqRoomInfo roomInfo) {
        // The create body comes from roomForm, so any field left null is not sent.
        httpPost(listener, METHOD_ROOMS, roomForm(roomInfo));
    }

    /**
     * 查询会议室，result 为 ResRoomInfo（含邀请码）
     */
    public void queryRoomInfo(HttpResult listener, int roomId) {
        // Reading uses GET on the same /rooms/<id> path that modifyRoom (PUT) and deleteRoom
        // (DELETE) use.
        httpGet(listener, METHOD_ROOMS + "/" + roomId);
    }

    /**
     * 修改会议室（roomId 必填，其余只发送已设置的字段），result 为修改后的 ResRoomInfo
     */
    public void modifyRoom(HttpResult listener, ReqRoomInfo roomInfo) {
        // The id comes from the ReqRoomInfo itself, and the body uses the same roomForm as create.
        httpPut(listener, METHOD_ROOMS + "/" + roomInfo.getRoomId(), roomForm(roomInfo));
    }

    /**
     * 重新生成会议室的邀请码
     *
     * @param userRight 邀请码对应的身份：2 参会者，3 主持人
     * @param validDays 有效天数
     */
    public void updateInviteCode(HttpResult listener, int roomId, int userRight, int validDays) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userRight", String.valueOf(userRight));
        builder.add("validDays", String.valueOf(validDays));
        // For example, roomId 12 gives "/rooms/12/invitecode", with userRight and validDays sent
        // as decimal strings.
        httpPut(listener, METHOD_ROOMS + "/" + roomId + METHOD_INVITE_CODE, builder.build());
    }

    public void deleteRoom(HttpResult listener, int roomId) {
        // DELETE sends no body; only the id in the path selects the room.
        httpDelete(listener, METHOD_ROOMS + "/" + roomId);
    }

    private static String pageQuery(String roomName, int page, int size) {
        StringBuilder query = new StringBuilder();
        // Page and size are always sent; roomName is added only when it is not null, so an empty
        // string is still sent as a filter.
        query.append("?page=").append(page).append("&size=").append(size);
        if (roomName != null) {
            try {
                // URLEncoder form-encodes the name, turning spaces into "+" and non-ASCII
                // characters into UTF-8 percent escapes.
                query.append("&roomName=").append(URLEncoder.encode(roomName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The platform always supports UTF-8, so this rethrow only turns the checked
                // exception into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }

    private static FormBody roomForm(ReqRoomInfo roomInfo) {
        FormBody.Builder builder = new FormBody.Builder();
        // Each field is added only when not null. A ReqRoomInfo with only a name set produces a
        // body holding roomName and nothing else.
        if (roomInfo.getRoomName() != null) {
            builder.add("roomName", roomInfo.getRoomName());
        }
        if (roomInfo.getMaxUserCount() != null) {
            // maxUserCount is an object that can be null, and it is sent as its decimal string.
            builder.add("maxUserCount", String.valueOf(roomInfo.getMaxUserCount()));
        }
        if (roomInfo.getVerifyMode() != null) {
            builder.add("verifyMode", roomInfo.getVerifyMode());
        }
        if (roomInfo.getIfChairPwd() != null) {
            builder.add("ifChairPwd", roomInfo.getIfChairPwd());
        }
        if (roomInfo.getChairPassword() != null) {
            builder.add("chairPassword", roomInfo.getChairPassword());
        }
        if (roomInfo.getIfRoomPwd() != null) {
            builder.add("ifRoomPwd", roomInfo.getIfRoomPwd());
        }
        if (roomInfo.getPassword() != null) {
            builder.add("password", roomInfo.getPassword());
        }
        return builder.build();
    }
}
