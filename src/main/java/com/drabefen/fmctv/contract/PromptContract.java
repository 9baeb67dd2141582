/*
 * Pairs a Presenter whose only method is onPrepared with a View that receives its Presenter
 * through ValueCallback.accept and displays styled text, toasts, a notice with host name, phone
 * and network speed, and a status line.
 */
package com.drabefen.fmctv.contract;

import android.text.SpannableString;

import com.drabefen.fmctv.base.ValueCallback;

public interface PromptContract {

    interface Presenter {
        void onPrepared();
    }

    interface View extends ValueCallback<Presenter> {

        void showSpannableText(SpannableString spannable);

        void showToast(String toastMessage);

        void showNotice(String hostname, String hostPhone, int networkSpeed);

        void clearStatus();

        void showStatus(String s);
    }
}
