/*
 * Turns the JSON reply of the init request into an InitBean and reports the outcome. A status of
 * "0" first passes the bean to the session and then reports success to the callback. Any other
 * reply goes to initFailure as a JSON error string built from the status and message.
 */
package app.auth;

import android.text.TextUtils;

import com.rich.oauth.callback.InitResultCallback;
import com.rich.oauth.util.JsonBuildUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auth：初始化接口回调处理
 * 
 */
public class InitResponseHandler implements HttpHelper.ResponseListener {

    public final InitSession session;
    public final InitResultCallback callback;

    /**
     * @param session  初始化数据session
     * @param callback 回调
     */
    public InitResponseHandler(InitSession session, InitResultCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onResponse(Object obj) {
        JSONObject result = (JSONObject) obj;
        // A null reply is reported as a failure with the fixed code 55557, and no bean is built.
        if (result == null) {
            callback.initFailure(JsonBuildUtil.getJsonString(55557, "初始化接口obj为null"));
            return;
        }

        InitBean bean = new InitBean();
        bean.status = result.optString("status");
        bean.msg = result.optString("msg");

        JSONArray array = result.optJSONArray("info");
        List<InitBean.Info> list = new ArrayList<>();
        bean.info = list;
        // A missing or empty info array leaves bean.info as an empty list, never null.
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                InitBean.Info info = new InitBean.Info();
                JSONObject value = array.optJSONObject(i);
                info.appId = value.optString("appId");
                info.appSecret = value.optString("appSecret");
                info.serviceType = value.optInt("serviceType");
                info.rsaKey = value.optString("rsaKey");
                list.add(info);
            }
        }

        // The session is updated before the callback fires, so a success handler runs after the
        // session already holds the bean.
        if ("0".equals(bean.status)) {
            session.onInitSuccess(bean);
            callback.initResultSuccess(bean);
            return;
        }

        // 50016 is used only when the reply has no status; otherwise the status text becomes the
        // code, e.g. "1002" gives 1002.
        int errStatus = 50016;
        String status = result.optString("status");
        if (!TextUtils.isEmpty(status)) {
            errStatus = Integer.parseInt(status);
        }

        callback.initFailure(JsonBuildUtil.getJsonString(errStatus, result.optString("msg")));
    }

}
