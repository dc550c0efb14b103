// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service that can't run
// here: the callback of RichAuth.init.
package com.rich.oauth.callback;

/**
 * Answers RichAuth.init: success, or failure with a message.
 */
public interface InitCallback {
    void onInitSuccess();

    void onInitFailure(String errorMsg);
}
