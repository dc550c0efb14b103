/*
 * Appends batches of events to per-type files in the app's private files directory, one JSON array
 * per line. Each getInstance call makes a new object, so synchronized on save only serializes
 * calls made on the same instance.
 */
package analytics.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

import analytics.core.EventListener;
import analytics.internal.Logger;

/**
 * Events of the app's other processes, appended one JSON array a line to
 * files/analytics_cache/<report type>.
 */
public class LocalCache {
    private final Context context;

    private LocalCache(Context context) {
        this.context = context;
    }

    public static LocalCache getInstance(Context context) {
        return new LocalCache(context);
    }

    public synchronized void save(EventListener.ReportType type, JSONArray events) {
        if (context == null || events == null) {
            return;
        }
        try {
            File dir = new File(context.getFilesDir(), "analytics_cache");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            // The file is named after the enum constant, e.g. U_APP, and opened in append mode so
            // earlier lines stay.
            FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(type)), true);
            try {
                out.write((events.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            Logger.printError(e);
        }
    }
}
