package com.drabefen.manager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.drabefen.manager.application.BaseApplication;

import java.util.Locale;

/**
 * Facts about the running app: version, name and the languages it asks servers for.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * The manifest's versionName, or "" when the application is not up yet.
     */
    public static String getAppVersionName() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The application's label, or "" when the application is not up yet.
     */
    public static String getAppName() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return "";
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }

    /**
     * The current locale for the update service, lower case with an underscore, e.g. "zh_cn".
     */
    public static String getAcceptLanguageForUpdate() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        return (country.isEmpty() ? language : language + "_" + country).toLowerCase(Locale.US);
    }

    /**
     * The current locale as an Accept-Language header value, e.g. "zh-CN".
     */
    public static String getAcceptLanguageForHttpHeader() {
        return Locale.getDefault().toLanguageTag();
    }
}
