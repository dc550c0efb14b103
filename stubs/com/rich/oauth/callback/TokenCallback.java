// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service that can't run
// here: the callback of RichAuth.login.
package com.rich.oauth.callback;

/**
 * Answers RichAuth.login: the token and the operator type once the login button is pressed, or a
 * failure message.
 */
public interface TokenCallback {
    void onTokenFailureResult(String error);

    void onTokenSuccessResult(String token, String carrier);
}
