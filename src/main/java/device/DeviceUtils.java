/*
 * Returns the package name as the app key and a puid that is always null, whatever the context.
 */
package device;

import android.content.Context;

/**
 * 请求实验时带上的应用与用户标识
 */
public class DeviceUtils {

    /**
     * @return 应用的唯一标识（包名）
     */
    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    /**
     * @return 用户Id；本应用的 A/B 测试没有登录用户，所以为 null，请求中不带 puid
     */
    public static String getPuid(Context context) {
        return null;
    }
}
