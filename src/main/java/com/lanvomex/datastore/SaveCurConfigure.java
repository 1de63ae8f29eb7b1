/*
 * Stores app settings and login details as key-value pairs in one SharedPreferences file named by
 * PREFERENCES_NAME. Each getter opens that file and returns the stored value, or a fixed default
 * when the key is absent. Each setter writes one key and calls commit, which saves synchronously
 * before returning. getUrl and getEndUrl build the server address from the stored url plus a
 * "/pad/" or "/mobile/" suffix, chosen by the stored isPad flag. The two methods of a getter and
 * setter pair must use the same key string, which does not always match the method name.
 */
package com.lanvomex.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;
import com.job.netsearch.R;

public class SaveCurConfigure {
    /**
     * Plain static values held in memory; they are never read from or written to the preferences
     * file, and getUrlName returns the stored "urlName" key, not this field.
     */
    public static String urlName = "Exampleco";
    public static String urlNet = "demo.vendor.example:85";
    /**
     * Every method opens this one file; renaming it makes all stored values unreachable, so every
     * getter falls back to its default.
     */
    private static String PREFERENCES_NAME = "SettingConfigure";


    /**
     * Removes every key in the file, including url, isPad and the login fields. Afterwards each
     * getter returns its default; for example, getIsFirstLogin returns true again.
     */
    public static void clearUserInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }


    /**
     * Defaults to false until setIsVaildPass stores a value.
     */
    public static boolean getIsVaildPass(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getBoolean("isVaildPass", false);
    }

    /**
     * Defaults to true, so a fresh install or a cleared file reads as a first login.
     */
    public static boolean getIsFirstLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getBoolean("isFirstLogin", true);
    }

    public static String getTitle(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("title", "");
    }

    /**
     * Returns the stored url exactly as saved, without the suffix rewriting that getUrl applies.
     */
    public static String getRealUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("url", "");
    }

    /**
     * Strips an existing device suffix and appends the one for the current device type, so a url
     * saved on one device type still fits the other. Example: a stored "host/app/pad/" with isPad
     * false becomes "host/app", then "host/app/mobile/". An empty stored url gives just
     * "/mobile/".
     */
    public static String getUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        String curUrl = preferences.getString("url", "");
        // replace removes every occurrence, not only the trailing one: "a/pad/b/mobile/" becomes
        // "ab" before the suffix is added. A url with neither ending is left as it is and only
        // gets the suffix appended.
        if (curUrl.endsWith("/pad/") || curUrl.endsWith("/mobile/")) {
            curUrl = curUrl.replace("/pad/", "").replace("/mobile/", "");
        }
        return curUrl + getEndUrl();
    }

    /**
     * Reads the isPad flag through the application context from Utils.getApp rather than a
     * caller's Context, so it needs no arguments; isPad false, the default, gives "/mobile/".
     */
    public static String getEndUrl() {
        return isPad(Utils.getApp()) ? "/pad/" : "/mobile/";
    }

    /**
     * Stored under "userMode2", the same key setUserMode writes; returns 0 when unset.
     */
    public static int getUserMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getInt("userMode2", 0);
    }

    public static String getAccountTitle(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("account_title", "");
    }

    public static String getAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("account", "");
    }

    public static String getPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("password", "");
    }

    /**
     * Key "displayurl", separate from the "url" key that getUrl and getRealUrl read.
     */
    public static String getDisplayUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("displayurl", "");
    }

    /**
     * Shares the "urlName" key with setUrlName, whose parameter is named displayUrl but which
     * writes this key, not "displayurl".
     */
    public static String getUrlName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("urlName", "");
    }

    public static String getTokenHost(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("tokenHost", "");
    }

    public static String getLoginAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("loginAccount", "");
    }

    public static String getPushAlias(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("pushAlias", "");
    }

    public static boolean getIsAlias(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getBoolean("isAlias", false);
    }

    /**
     * Like every setter here, commit blocks until the value is written, and its boolean result is
     * not checked.
     */
    public static void setIsVaildPass(Context context, boolean isVaildPass) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isVaildPass", isVaildPass);
        editor.commit();
    }

    public static void setIsFirstLogin(Context context, boolean isFirstLogin) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstLogin", isFirstLogin);
        editor.commit();
    }

    public static void setTitle(Context context, String title) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("title", title);
        editor.commit();
    }

    public static void setUrl(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("url", url);
        editor.commit();
    }

    /**
     * Writes key "userMode2", which getUserMode reads back.
     */
    public static void setUserMode(Context context, int userMode) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("userMode2", userMode);
        editor.commit();
    }

    /**
     * Key "account_title", read back by getAccountTitle.
     */
    public static void setAccountTitle(Context context, String accountTitle) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("account_title", accountTitle);
        editor.commit();
    }

    public static void setAccount(Context context, String account) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("account", account);
        editor.commit();
    }

    public static void setPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("password", password);
        editor.commit();
    }

    public static void setDisplayUrl(Context context, String displayUrl) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("displayurl", displayUrl);
        editor.commit();
    }

    /**
     * Despite the parameter name, the value goes to the "urlName" key.
     */
    public static void setUrlName(Context context, String displayUrl) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("urlName", displayUrl);
        editor.commit();
    }

    public static void setTokenHost(Context context, String tokenHost) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tokenHost", tokenHost);
        editor.commit();
    }

    public static void setLoginAccount(Context context, String loginAccount) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("loginAccount", loginAccount);
        editor.commit();
    }

    public static void setTitleColor(Context context, String titleColor) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("titleColor", titleColor);
        editor.commit();
    }

    /**
     * Falls back to a fixed colour string until setTitleColor has run.
     */
    public static String getTitleColor(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("titleColor", "#29242b");
    }

    public static void setShowTitle(Context context, boolean isShowTitle) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isShowTitle", isShowTitle);
        editor.commit();
    }

    /**
     * Defaults to true, so the title shows until setShowTitle stores false.
     */
    public static boolean getShowTitle(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getBoolean("isShowTitle", true);
    }

    public static void setPushAlias(Context context, String pushAlias) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pushAlias", pushAlias);
        editor.commit();
    }

    public static void setIsAlias(Context context, boolean isAlias) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAlias", isAlias);
        editor.commit();
    }

    public static void setDefHostName(Context context, String title) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("defHostName", title);
        editor.commit();
    }

    /**
     * The default is the cloud_access string resource, looked up through the context's resources
     * on each call while no value is stored.
     */
    public static String getDefHostName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getString("defHostName", context.getResources().getString(R.string.cloud_access));
    }

    /**
     * Drives getEndUrl and so getUrl: true makes getUrl end in "/pad/".
     */
    public static void setIsPad(Context context, boolean isPad) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isPad", isPad);
        editor.commit();
    }

    /**
     * Defaults to false, which selects the "/mobile/" suffix.
     */
    public static boolean isPad(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return preferences.getBoolean("isPad", false);
    }
}
