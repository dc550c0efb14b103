/*
 * Finds an id resource by its entry name at run time, in the app's own package.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;

/**
 * 资源查找
 */
public class ResourceUtil {

    /**
     * The id resource with this entry name in the app's package; 0 for a null or empty name or
     * when there is none.
     */
    public static int getId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        // getIdentifier returns 0 when no such id exists, so 0 means "not found" on both paths.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
