// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service that can't run
// here: the callback that app.auth.InitResponseHandler answers with the init response.
package com.rich.oauth.callback;

import app.auth.InitBean;

/**
 * Answers the init request: the parsed init data, or a JSON string with the error code and
 * message (see JsonBuildUtil).
 */
public interface InitResultCallback {
    void initFailure(String json);

    void initResultSuccess(InitBean bean);
}
