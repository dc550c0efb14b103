/*
 * Keeps the open activity pages as name and url pairs, with the most recently resumed one last.
 * push removes any earlier entry for the same class before appending, so each class appears at
 * most once and the last entry is the current page; all methods lock the single shared instance.
 */
package analytics.navigation;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's activity pages, newest last, fed by the session lifecycle listener: an activity's
 * page name is its class name, its url the data of the intent that started it.
 */
public class PageStack {
    private static final PageStack INSTANCE = new PageStack();
    private final List<String[]> pages = new ArrayList<>();

    public static PageStack getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the activity's page to the top.
     */
    public synchronized void push(Activity activity) {
        remove(activity);
        Intent intent = activity.getIntent();
        String url = intent == null ? null : intent.getDataString();
        // Index 0 is the page name and index 1 the url; a missing intent or data is stored as ""
        // so readers never get null.
        pages.add(new String[]{activity.getClass().getName(), url == null ? "" : url});
    }

    public synchronized void remove(Activity activity) {
        String name = activity.getClass().getName();
        // Walks backwards so a removal does not shift entries still to be checked; matching is by
        // class, so two live instances of one activity share one entry.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i)[0].equals(name)) {
                pages.remove(i);
            }
        }
    }

    /**
     * "" when no page is open.
     */
    public synchronized String getCurrentPageName() {
        return pages.isEmpty() ? "" : pages.get(pages.size() - 1)[0];
    }

    public synchronized String getCurrentUrl() {
        return pages.isEmpty() ? "" : pages.get(pages.size() - 1)[1];
    }
}
