/*
 * Maps a numeric login or meeting error code to a localized message from the string resources. The
 * switch covers four runs of codes: 4097–4106, 6145–6146, 8193–8200 and 8449–8477. Any other
 * value, including the one gap inside a run (8472), falls to the default and gets the same
 * error_unknow text as 4097. The result is therefore always a resource string, never the initial
 * empty string.
 */
package com.drabefen.fmctv.util;

import android.content.Context;

import com.drabefen.fmctv.R;

/**
 * 登录和会议的错误信息处理
 *
 */
public class ErrorMessages {
    /**
     * 对错误信息转换
     * @param err   错误号
     * @return 对应的字串串
     */
    public static String getErrorMessage(Context context, int err) {
        // This value is always overwritten below, since every branch, default included, assigns a
        // resource string; context must not be null because every branch calls getString on it.
        String error = "";
        // Cases are matched by value, so their listed order does not matter: 6146 before 6145,
        // 8466 before 8465 and 8477 before 8470 all work the same.
        switch (err) {
            case 4097:
                error = context.getString(R.string.error_unknow);
                break;
            case 4098:
                error = context.getString(R.string.error_exception);
                break;
            case 4099:
                error = context.getString(R.string.error_server_error);
                break;
            case 4100:
                error = context.getString(R.string.error_invalid_session);
                break;
            case 4101:
                error = context.getString(R.string.error_user_not_found);
                break;
            case 4102:
                error = context.getString(R.string.error_verify_failed);
                break;
            case 4103:
                error = context.getString(R.string.error_accessdenied);
                break;
            case 4104:
                error = context.getString(R.string.error_invalid_arg);
                break;
            case 4105:
                error = context.getString(R.string.error_now_maintenance);
                break;
            case 4106:
                error = context.getString(R.string.error_too_access);
                break;
            case 6146:
                error = context.getString(R.string.error_mobile_not_supported);
                break;
            case 6145:
                error = context.getString(R.string.error_server_not_authorized);
                break;
            case 8193:
                // Codes 8193 to 8200 form an unbroken run, each with its own resource.
                error = context.getString(R.string.error_fire_not_found);
                break;
            case 8194:
                error = context.getString(R.string.error_list_not_found);
                break;
            case 8195:
                error = context.getString(R.string.error_list_existed);
                break;
            case 8196:
                error = context.getString(R.string.error_channel_not_found);
                break;
            case 8197:
                error = context.getString(R.string.error_file_uploading);
                break;
            case 8198:
                error = context.getString(R.string.error_file_oversize);
                break;
            case 8199:
                error = context.getString(R.string.error_file_not_uploaded);
                break;
            case 8200:
                error = context.getString(R.string.error_file_existed);
                break;
            case 8473:
                error = context.getString(R.string.error_invitecode_error);
                break;
            case 8474:
                error = context.getString(R.string.error_invitecode_expired);
                break;
            case 8449:
                error = context.getString(R.string.error_password_error);
                break;
            case 8450:
                error = context.getString(R.string.error_room_not_found);
                break;
            case 8451:
                error = context.getString(R.string.error_room_overflow);
                break;
            case 8452:
                error = context.getString(R.string.error_result_app_mismatch);
                break;
            case 8453:
                error = context.getString(R.string.error_server_mismatch);
                break;
            case 8454:
                error = context.getString(R.string.error_server_not_found);
                break;
            case 8455:
                error = context.getString(R.string.error_server_overflow);
                break;
            case 8456:
                error = context.getString(R.string.error_user_existed);
                break;
            case 8457:
                error = context.getString(R.string.error_input_password);
                break;
            case 8458:
                error = context.getString(R.string.error_room_locked);
                break;
            case 8459:
                error = context.getString(R.string.error_room_overtime);
                break;
            case 8460:
                error = context.getString(R.string.error_room_off);
                break;
            case 8461:
                error = context.getString(R.string.error_deny_knock);
                break;
            case 8462:
                error = context.getString(R.string.error_multi_deny_knock);
                break;
            case 8463:
                error = context.getString(R.string.error_server_cas_failed);
                break;
            case 8464:
                error = context.getString(R.string.error_server_no_start);
                break;
            case 8466:
                error = context.getString(R.string.error_need_payment);
                break;
            case 8465:
                error = context.getString(R.string.error_server_stopped);
                break;
            case 8467:
                error = context.getString(R.string.error_product_server_stopped);
                break;
            case 8468:
                error = context.getString(R.string.error_chair_pwd_wrong);
                break;
            case 8469:
                error = context.getString(R.string.error_room_id_not_exist);
                break;
            case 8477:
                error = context.getString(R.string.error_participants_limit);
                break;
            case 8470:
                error = context.getString(R.string.error_rejected);
                break;
            case 8475:
                // 8475 and 8476 use join_activity resources rather than error_ ones, so their text
                // sits under a different key family in the string files.
                error = context.getString(R.string.join_activity_err_str_un_support_mobile);
                break;
            case 8476:
                error = context.getString(R.string.join_activity_err_str_time_of_arrival);
                break;
            case 8471:
                error = context.getString(R.string.error_deny_apply_chair);
                break;

            // Unmapped codes such as 8472 or 0 end up here and get the same message as 4097, so a
            // caller cannot tell an unknown code from 4097 by the text alone.
            default:
                error = context.getString(R.string.error_unknow);
        }
        return error;
    }
}
