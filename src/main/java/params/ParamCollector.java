/*
 * Builds the device and app details as JSON, returning null instead of throwing when building
 * fails.
 */
package params;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集请求实验时带上的设备参数
 */
public class ParamCollector {

    /**
     * @return 特殊参数：系统版本与机型
     */
    public static JSONObject getSpecialParams(Context context) {
        try {
            return new JSONObject().put("os_version", Build.VERSION.RELEASE).put("model", Build.MODEL);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return 收集的数据（JSON 对象文本）：应用版本
     */
    public static String getGpParams(Context context) {
        try {
            // Any failure, such as the package lookup throwing, returns null. A null versionName
            // drops the key and gives an empty object.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return new JSONObject().put("app_version", version).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
