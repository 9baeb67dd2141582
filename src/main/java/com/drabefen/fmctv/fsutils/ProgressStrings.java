/*
 * Maps an entry step number to its text by using the state as an index into STATE_TEXTS, with one
 * fallback text for any state outside it.
 */
package com.drabefen.fmctv.fsutils;

import android.content.Context;

import com.drabefen.fmctv.R;

/**
 * 进入会议室过程（StartupRoomConfStateNotify.onState）各步骤的提示文字
 */
public class ProgressStrings {

    /**
     * The array position is the state number: 0 connect to server through 7 ready, so the order
     * must follow the states.
     */
    private static final int[] STATE_TEXTS = {
            R.string.progress_state_connect_server,
            R.string.progress_state_verify_user,
            R.string.progress_state_query_room,
            R.string.progress_state_verify_room,
            R.string.progress_state_enter_room,
            R.string.progress_state_load_room_data,
            R.string.progress_state_init_media,
            R.string.progress_state_ready,
    };

    public static String getProgressText(Context context, int state) {
        // State -1 or 8 and above gives progress_state_other.
        if (state >= 0 && state < STATE_TEXTS.length) {
            return context.getString(STATE_TEXTS[state]);
        }
        return context.getString(R.string.progress_state_other);
    }
}
