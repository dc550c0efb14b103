/*
 * Holds static, process-wide profile state: a list of listeners and the saved group JSON. save
 * replaces the text stored under one SharedPreferences key with the array's compact JSON form.
 */
package app.profile;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

import app.callback.ProfileListener;

/**
 * 用户资料：保存当前的实验组，登记资料就绪的监听
 */
public class ProfileStore {
    // 保存实验组的 SharedPreferences 文件与 key
    public static final String PREFS_NAME = "qt_profile";
    public static final String KEY_GROUPS = "groups";

    private static final List<ProfileListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ProfileListener listener) {
        // The list is not a set, so adding the same listener twice keeps two entries.
        listeners.add(listener);
    }

    /**
     * 持久化实验组，格式为 [{"gid","expid"}]
     */
    public static void save(Context context, JSONArray groups) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_GROUPS, groups.toString()).apply();
    }
}
