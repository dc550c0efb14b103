/*
 * Adds only a constructor, so all behaviour comes from BackClickListener with the given dialog.
 */
package app.auth;

/**
 * 默认标题栏返回：与自定义标题栏相同，先在网页中后退，不能后退时关闭页面
 */
public class TitleBackListener extends BackClickListener {

    public TitleBackListener(WebAuthDialog dialog) {
        super(dialog);
    }
}
