package app.auth;

import android.view.View;

/**
 * 默认标题栏返回：先在网页中后退，不能后退时关闭页面
 */
public class TitleBackListener implements View.OnClickListener {
    public final WebAuthDialog dialog;

    public TitleBackListener(WebAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.goBackOrDismiss();
    }
}
