/*
 * A text span that, when tapped, passes its page config, label and url to LinkActions.handleClick,
 * then shows the attached dialog if there is one. It draws without underline, in the theme's link
 * color.
 */
package app.auth;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    public final ProtocolPageConfig pageConfig;
    public final Context context;
    public final WebAuthDialog dialog;
    public final String label;
    public final String url;

    public LinkSpan(Context context, ProtocolPageConfig pageConfig, String label, String url, WebAuthDialog webAuthDialog) {
        this.context = context;
        this.pageConfig = pageConfig;
        this.label = label;
        this.url = url;
        this.dialog = webAuthDialog;
    }

    @Override
    public void onClick(View view) {
        LinkActions.handleClick(this.pageConfig, this.label, this.url);
        // The dialog is optional; it is shown only when it is not already showing, so a repeated
        // tap does not show it again.
        if (this.dialog != null && !this.dialog.isShowing()) {
            this.dialog.show();
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
        // Any exception from the theme lookup, such as a null instance or theme, falls back to a
        // fixed color, so drawing never fails.
        try {
            textPaint.setColor(ThemeHelper.getInstance(this.context).getTheme().linkColor);
        } catch (Exception e) {
            textPaint.setColor(-16007674);
        }
    }
}
