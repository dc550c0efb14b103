// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service that can't run
// here: the callback of RichAuth.preLogin.
package com.rich.oauth.callback;

/**
 * Answers RichAuth.preLogin (the number prefetch): success, or failure with a message.
 */
public interface PreLoginCallback {
    void onPreLoginFailure(String errorMsg);

    void onPreLoginSuccess();
}
