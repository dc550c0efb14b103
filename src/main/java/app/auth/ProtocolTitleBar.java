/*
 * Builds the protocol page's title bar in code as a RelativeLayout. It either wraps a view the
 * caller supplies, or holds a back button on the left and a centred title. The caller chooses the
 * ids so it can find the bar and the back view afterwards.
 */
package app.auth;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 协议页面标题栏
 */
public class ProtocolTitleBar {

    /**
     * Builds the title bar with the id barId. A custom title view is wrapped as it is; without one
     * the bar gets a back button with the id backId and the listener, and the title in its centre.
     */
    public static RelativeLayout buildTitleBar(Context context, View titleView, int barId, int backId, String title, View.OnClickListener backListener) {
        RelativeLayout bar = new RelativeLayout(context);
        bar.setId(barId);
        // A custom view gets default layout params and no background, back button or listener.
        // Wiring its back view is left to the caller.
        if (titleView != null) {
            bar.addView(titleView);
            return bar;
        }
        // Converts 48dp to pixels. For example, density 2.75 gives 132 px. The back button's
        // height and padding both come from this value.
        int height = Math.round(48 * context.getResources().getDisplayMetrics().density);
        bar.setBackgroundColor(Color.WHITE);

        TextView back = new TextView(context);
        back.setId(backId);
        back.setText("返回");
        back.setTextColor(Color.BLACK);
        back.setGravity(Gravity.CENTER);
        // Side padding is a third of the height, which is 44 px at density 2.75, and it widens the
        // button's touch area.
        back.setPadding(height / 3, 0, height / 3, 0);
        back.setOnClickListener(backListener);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(back, backParams);

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the title in the whole bar width, independent of the back button's size.
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(titleText, titleParams);
        return bar;
    }
}
