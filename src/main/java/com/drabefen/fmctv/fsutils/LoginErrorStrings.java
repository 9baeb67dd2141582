/*
 * Turns a login failure code into text with a switch over the four client-side constants,
 * returning an empty string for any other code so callers can tell the two kinds apart.
 */
package com.drabefen.fmctv.fsutils;

import android.content.Context;

import com.drabefen.fmctv.R;

/**
 * 私有云登录（LoginController）失败码中客户端一侧的错误的提示文字。
 * 其余的码（服务器返回的 4097 起的错误码）返回空串，由调用者交给 ErrorMessages。
 */
public class LoginErrorStrings {

    /** 连接不上服务器 */
    public static final int CONNECT_FAILED = 1;
    /** 登录超时 */
    public static final int TIMEOUT = 2;
    /** 连接被断开 */
    public static final int SESSION_CLOSED = 3;
    /** 用户名或密码为空 */
    public static final int EMPTY_ACCOUNT = 4;

    /**
     * E.g. code 2 gives login_error_timeout's text, code 4097 gives "".
     */
    public static String getLoginErrorText(Context context, int code) {
        switch (code) {
            case CONNECT_FAILED:
                return context.getString(R.string.login_error_connect_failed);
            case TIMEOUT:
                return context.getString(R.string.login_error_timeout);
            case SESSION_CLOSED:
                return context.getString(R.string.login_error_session_closed);
            case EMPTY_ACCOUNT:
                return context.getString(R.string.login_error_empty_account);
            default:
                return "";
        }
    }
}
