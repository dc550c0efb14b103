/*
 * Builds the JSON body of an experiment request from identifiers and collected parameters read
 * through the SDK's shared context. The constructor only stores the caller's extras, parameter
 * name and special data. Of these stored fields, buildPayload reads only paramName. The SDK
 * singleton must hold a context before buildPayload is called.
 */
package app.experiment2;

import abtest.ABTestSdk;
import device.DeviceUtils;
import deviceid.DeviceIdProvider;
import app.log.Logger;
import params.ParamCollector;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public class ExperimentRequest {
    //特殊数据
    public JSONObject specialParams;
    //额外参数
    public Map extraParams;
    public String paramName;

    public ExperimentRequest(Map extras, String paramName,JSONObject sp) {
        this.extraParams=extras;
        this.specialParams= sp;
        this.paramName= paramName;
    }

    public JSONObject buildPayload(){
        Context context=ABTestSdk.getInstance().getContext();
        // With no context no identifier can be read, so the method returns null rather than a
        // partial body, and callers must handle null.
        if (context==null){
            Logger.warn("QTExperimentRequest",ErrorMessages.contextErrorMessage);
            return null;
        }
        //我们的唯一标识
        String appKey= DeviceUtils.getAppKey(context);

        //设备Id
        String umid= DeviceIdProvider.getUmid(context,ABTestSdk.getInstance().getConfig());
        // A null or empty device id also yields null, because the body is not built without it.
        if (TextUtils.isEmpty(umid)){
            Logger.error("QTExperimentRequest","设备id不能为空，请确认SDK 初始化流程已正确执行。");
            return null;
        }
        //用户Id
        String puid= DeviceUtils.getPuid(context);

        JSONObject sp= ParamCollector.getSpecialParams(context);
        //收集数据
        String gp=ParamCollector.getGpParams(context);
        JSONObject body= new JSONObject();
        try {
            body.put("ak",appKey);
            body.put("umid",umid);
            body.put("puid",puid);
            body.put("abv","1.0.1");
            // The param_name key is omitted entirely when the name is null or empty.
            if (paramName!=null && !TextUtils.isEmpty(paramName)){
                body.put("param_name",paramName);
            }
            body.put("pm","android");
            if (gp!=null && !TextUtils.isEmpty(gp)) {
                // Malformed gp text is dropped silently, and the body is still returned without a
                // gp key.
                try{
                    body.put("gp", new JSONObject(gp));
                }catch (Exception e){}
            }
            body.put("ts",System.currentTimeMillis());
            body.put("sp", sp);
        }catch (Exception ee){
            // When a put fails, the error is logged and the returned body keeps whatever keys were
            // added before the failure.
            Logger.error("QTExperimentRequest",ee.getMessage());
        }
        return body;
    }
}
