/*
 * Forwards every click, whatever view sent it, to the dialog's goBackOrDismiss. The dialog decides
 * between going back and closing.
 */
package app.auth;

import android.view.View;

/**
 * 自定义标题栏返回：先在网页中后退，不能后退时关闭页面
 */
public class BackClickListener implements View.OnClickListener {
    public final WebAuthDialog dialog;

    public BackClickListener(WebAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.goBackOrDismiss();
    }
}
