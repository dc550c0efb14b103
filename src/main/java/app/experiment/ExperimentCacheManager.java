/*
 * Keeps experiment configuration in memory and in preferences, and tracks active experiment
 * groups. A JSON object with an "experiments" array becomes ExperimentInfo objects, and each one
 * is cached under every variable name it declares, so lookups go by variable name. loadExperiments
 * replaces the cache, updateExperiments also stores the raw string, and loadFromDisk rebuilds the
 * cache from that string. parseAndCache caches one variable's entry from a network response and
 * merges the response into the stored JSON. Group keys of the form expid_gid are kept in a set
 * that is written to ProfileStore after every change.
 */
package app.experiment;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import abtest.ABTestResult;
import abtest.ABTestSdk;
import app.experiment2.ExperimentInfo;
import app.log.Logger;
import app.profile.ProfileStore;
import app.storage.PrefsHolder;

/**
 * 实验缓存管理
 */
public class ExperimentCacheManager {

    // 本地持久化的 key
    private static final String EXPERIMENTS_SP_KEY = "key_experiment";
    // 当前激活的实验组，格式为 expid_gid
    private final Set<String> groupKeys = new CopyOnWriteArraySet<>();
    // 当前实验，按变量名索引
    private final ConcurrentHashMap<String, ExperimentInfo> cache = new ConcurrentHashMap<>();

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, when InstanceHolder is first
     * used by this call.
     */
    public static ExperimentCacheManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 根据缓存的实验对象得出变量的结果
     * <p>
     * 类型不一致时返回默认值，实验id为空值，实验group为空值
     *
     * @param experimentInfo      实验对象
     * @param variableName        变量名
     * @param defaultResultObject 期望类型值
     * @return 一个wrapper结果
     */
    private ABTestResult resolveVariable(ExperimentInfo experimentInfo, String variableName, Object defaultResultObject) {
        // The result starts as the default value tagged with the experiment's ids, or with empty
        // ids when no experiment is cached for this name.
        ABTestResult result = new ABTestResult(defaultResultObject,
                experimentInfo != null ? experimentInfo.experimentId : "",
                experimentInfo != null ? experimentInfo.groupId : "");
        if (experimentInfo != null) {
            if (experimentInfo.hasVariable(variableName, defaultResultObject)) {
                Object obj = experimentInfo.getVariableValue(variableName, defaultResultObject);
                // A hit whose value comes back null still returns the default, but keeps the
                // experiment and group ids.
                if (obj != null) {
                    result.value = obj;
                }
                return result;
            } else {
                // When hasVariable fails, the ids are blanked so the result reads like a miss;
                // with a null default the log is skipped and the ids stay set.
                if (defaultResultObject != null) {
                    ExperimentInfo.Variable variable = experimentInfo.getVariable(variableName);
                    String messageType = variable != null ? variable.type : "";
                    result.experimentId = "";
                    result.groupId = "";
                    Logger.warn("QTABTestCacheManager", "试验结果类型与代码期望类型不一致，试验参数名：%s，当前返回类型为：%s，代码期望类型为：%s",
                            variableName, messageType, defaultResultObject.getClass().toString());
                }
            }
        }
        Logger.info("QTABTestCacheManager", "checkCachedExperiment return null");
        return result;
    }

    /**
     * 获取实验变量的值，参数名为空或未命中实验时返回默认值
     *
     * @param paramName    参数名
     * @param defaultValue 默认值
     * @param <T>          泛型
     * @return 当前返回对象
     */
    public <T> ABTestResult getExperimentVariableValue(String paramName, T defaultValue) {
        // check empty
        ABTestResult result = new ABTestResult(defaultValue, "", "");
        if (TextUtils.isEmpty(paramName)) {
            Logger.info("QTABTestCacheManager", String.format("experiment param name：%s，试验参数名不正确，试验参数名必须为非空字符串！", paramName));
            return result;
        }

        if (defaultValue != null) {
            Logger.info("QTABTestCacheManager", "getExperimentVariableValue param name: " + paramName +
                    " , type: " + defaultValue.getClass());
        }
        ExperimentInfo cachedExperiment = getExperiment(paramName);
        return resolveVariable(cachedExperiment, paramName, defaultValue);
    }

    /**
     * @param paramName 参数名
     * @return 返回试验结果对象
     */
    public ExperimentInfo getExperiment(String paramName) {
        // Returns null for a null or unknown name, and resolveVariable treats null as a miss.
        if (paramName != null && cache.containsKey(paramName)) {
            return cache.get(paramName);
        }
        return null;
    }

    /**
     * 合并实验对象
     *
     * @param experimentKey       当前实验Key
     * @param localExperimentStr  本地存储的实验数据
     * @param networkExperimentStr 网络获取的实验数据
     * @return 合并后的实验数据内容
     */
    private String mergeExperiments(String experimentKey, String localExperimentStr, String networkExperimentStr) {
        // resultStr starts as the stored string, so it comes back unchanged when nothing matches
        // or parsing fails. Every local experiment with the same experiment_id and
        // experiment_group_id as a network one gets its variables replaced by
        // mergeVariables(network, local). Example: local A/1 with x=1, y=2 and network A/1 with
        // x=5 give A/1 with x=5, y=2.
        String resultStr = null;
        try {
            resultStr = localExperimentStr;
            JSONObject localObj = new JSONObject(localExperimentStr);
            JSONObject networkObj = new JSONObject(networkExperimentStr);
            JSONArray localExperimentsJsonArray = localObj.optJSONArray("experiments");
            // If either object lacks an "experiments" array these are null, and the length() calls
            // below throw; the catch then returns resultStr as it stands.
            JSONArray networkExperimentsJsonArray = networkObj.optJSONArray("experiments");

            for (int i = 0; i < networkExperimentsJsonArray.length(); i++) {
                JSONObject networkJsonObject = networkExperimentsJsonArray.optJSONObject(i);
                String networkExperimentId = networkJsonObject.optString("experiment_id");
                if (TextUtils.isEmpty(networkExperimentId)) {
                    // A network entry without experiment_id ends the whole merge, keeping the
                    // matches already merged for earlier entries.
                    return resultStr;
                }
                String networkExperimentGroupId = networkJsonObject.optString("experiment_group_id");
                JSONArray networkVariablesJsonArray = networkJsonObject.optJSONArray("variables");
                for (int j = 0; j < localExperimentsJsonArray.length(); j++) {
                    JSONObject localJsonObject = localExperimentsJsonArray.optJSONObject(j);
                    String localExperimentId = localJsonObject.optString("experiment_id");
                    if (TextUtils.isEmpty(networkExperimentId)) break;
                    String localExperimentGroupId = localJsonObject.optString("experiment_group_id");
                    if (networkExperimentId.equals(localExperimentId) && networkExperimentGroupId.equals(localExperimentGroupId)) {
                        JSONArray localVariablesJsonArray = localJsonObject.optJSONArray("variables");
                        JSONArray mergedVariablesJsonArray = mergeVariables(networkVariablesJsonArray, localVariablesJsonArray);
                        localJsonObject.put("variables", mergedVariablesJsonArray);
                        // Every match edits the same localObj, so each re-serialization includes
                        // all earlier merges.
                        resultStr = localObj.toString();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return resultStr;
    }

    /**
     * 合并实验变量，按变量名去重，网络数据优先
     *
     * @param networkVariables 网络实验对象
     * @param localVariables   本地实验对象
     * @return 合并后的实验变量
     */
    public JSONArray mergeVariables(JSONArray networkVariables, JSONArray localVariables) {
        // Network variables go first and win on equal names, and local ones are appended only for
        // names not yet seen. Within one array the first variable with a name wins, and variables
        // without a name all share "" through optString, so only one of them survives. A null
        // array makes length() throw.
        HashSet variableNameSet = new HashSet();
        JSONArray mergedVariables = new JSONArray();
        for (int i = 0; i < networkVariables.length(); i++) {
            JSONObject variable = networkVariables.optJSONObject(i);
            String networkVariableName = variable.optString("name");
            if (!variableNameSet.contains(networkVariableName)) {
                variableNameSet.add(networkVariableName);
                mergedVariables.put(variable);
            }
        }

        for (int i = 0; i < localVariables.length(); i++) {
            JSONObject variable = localVariables.optJSONObject(i);
            String localVariableName = variable.optString("name");
            if (!variableNameSet.contains(localVariableName)) {
                variableNameSet.add(localVariableName);
                mergedVariables.put(variable);
            }
        }

        return mergedVariables;
    }

    public void clearGroups() {
        // Persists the empty set, so the stored group array becomes [].
        groupKeys.clear();
        saveGroups();
    }

    /**
     * Adds the key expid_gid and rewrites the stored group list even when the key was already
     * present.
     */
    public void addGroup(String experimentId, String experimentGroupId) {
        // 组合为 expid_gid 形式的 key
        String groupKey = experimentId + "_" + experimentGroupId;

        // 存入缓存
        if (!groupKeys.contains(groupKey)) {
            groupKeys.add(groupKey);
        }

        saveGroups();
    }

    /**
     * 简单解析实验配置，按变量名建立到实验对象的映射
     *
     * @param experimentsJsonStr 实验数组的json
     */
    private void parseExperiments(String experimentsJsonStr,
                                   ConcurrentHashMap experiments) {
        // The input is the JSON text of the experiments array. Each variable name maps to the
        // first experiment that declares it, and later experiments with the same name are not
        // indexed under it. Experiments without variables add nothing to the map.
        try {
            JSONArray experimentsJsonArray = new JSONArray(experimentsJsonStr);
            if (experimentsJsonArray.length() > 0) {
                for (int i = 0; i < experimentsJsonArray.length(); i++) {
                    JSONObject experimentJson = experimentsJsonArray.optJSONObject(i);
                    if (experimentJson != null) {
                        ExperimentInfo experiment = new ExperimentInfo();
                        experiment.experimentId = experimentJson.optString("experiment_id");
                        if (TextUtils.isEmpty(experiment.experimentId)) {
                            // An entry without experiment_id stops parsing here, keeping what
                            // earlier entries already put into the map.
                            return;
                        }
                        experiment.groupId = experimentJson.optString("experiment_group_id");
                        experiment.type = experimentJson.optString("experiment_type");
                        JSONArray vArray = experimentJson.optJSONArray("variables");
                        if (vArray != null && vArray.length() > 0) {
                            List<ExperimentInfo.Variable> variables = new ArrayList<>();
                            for (int j = 0; j < vArray.length(); j++) {
                                // A non-object element makes vObj null and the next line throw;
                                // the catch below logs it, and the map keeps the entries added
                                // before.
                                JSONObject vObj = vArray.optJSONObject(j);
                                ExperimentInfo.Variable variable = new ExperimentInfo.Variable();
                                variable.type = vObj.optString("type");
                                variable.name = vObj.optString("name");
                                variable.value = vObj.optString("value");
                                variables.add(variable);
                                if (!experiments.containsKey(variable.name)) {
                                    experiments.put(variable.name, experiment);
                                }
                            }
                            // The map already references this experiment object, so the list set
                            // here is visible through every variable name indexed above.
                            experiment.variables = variables;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * 清理实验对象
     */
    public void clearExperiments() {
        // Passing an empty string empties the cache and stores an empty string, which loadFromDisk
        // later reads as no experiments.
        updateExperiments("");
    }

    /**
     * 移除实验
     *
     * @param experimentId 某个实验Id
     */
    public void removeExperiment(final String experimentId) {
        // Because the cache holds one entry per variable, removeIf over the values drops every
        // entry that points to this experiment.
        if (!TextUtils.isEmpty(experimentId)) {
            // 缓存按变量名索引，移除该实验的每个变量
            cache.values().removeIf(info -> experimentId.equals(info.experimentId));
        }
    }

    /**
     * 清理某个实验组
     *
     * @param experimentId 实验id
     */
    public void removeGroup(String experimentId, String experimentGroupId) {
        // 组合为 expid_gid 形式的 key
        String groupKey = experimentId + "_" + experimentGroupId;

        // 从缓存移除
        if (groupKeys.contains(groupKey)) {
            groupKeys.remove(groupKey);
        }

        saveGroups();
    }

    /**
     * @param networkExperimentStr 网络请求的实验对象的json
     * @param experimentKey        某个实验的Key表示
     * @return 解析后实验内容
     */
    public ConcurrentHashMap parseAndCache(String networkExperimentStr,
                                           String experimentKey) {

        // The returned map holds every variable parsed from the response, but only the entry for
        // experimentKey is copied into the cache; other cached entries stay as they are.
        ConcurrentHashMap map = new ConcurrentHashMap();
        try {
            JSONObject jsonObject = new JSONObject(networkExperimentStr);
            // optString returns the array's JSON text, which parseExperiments parses again as a
            // JSONArray.
            String experimentsJsonStr = jsonObject.optString("experiments");
            if (TextUtils.isEmpty(experimentsJsonStr)) {
                // 没有实验数据时移除当前试验Key
                cache.remove(experimentKey);
                return map;
            }
            parseExperiments(experimentsJsonStr, map);
            // 获取到该试验的key对应的实验后，将其存入缓存
            if (!map.isEmpty() && map.get(experimentKey) != null) {
                // The cache is updated before the disk merge, so lookups see the new value even if
                // merging fails.
                cache.put(experimentKey, (ExperimentInfo) map.get(experimentKey));
                // 读取本地存储的实验配置
                String localExperimentStr = PrefsHolder.get().getString(EXPERIMENTS_SP_KEY, "");
                //将服务端的数据合并到本地缓存
                if (!TextUtils.isEmpty(localExperimentStr)) {
                    // Merging runs only when something is already stored; with nothing stored,
                    // this method leaves preferences untouched. If the merge fails, the stored
                    // string comes back unchanged and is written back as it was.
                    String mergedExperimentsStr = mergeExperiments(experimentKey, localExperimentStr, networkExperimentStr);
                    saveExperimentsToDisk(mergedExperimentsStr);
                }
            }

        } catch (Exception e) {
            Logger.error(e);
        }
        return map;

    }

    /**
     * 持久化实验数据
     *
     * @param value 需要存储的实验数据
     */
    public void saveExperimentsToDisk(String value) {
        Logger.info("QTABTestCacheManager", "更新试验数据成功:\n" + value);
        PrefsHolder.get().putString(EXPERIMENTS_SP_KEY, value);
    }

    /**
     * 解析并持久化实验数据
     *
     * @param experimentsValue json 数据
     */
    public ConcurrentHashMap updateExperiments(String experimentsValue) {
        // The cache is replaced first, and the raw string is stored even if it failed to parse.
        ConcurrentHashMap map = loadExperiments(experimentsValue);
        saveExperimentsToDisk(experimentsValue);
        return map;
    }

    /**
     * 从本地读取并解析实验对象 - 只是解析，不持久化
     */
    public void loadFromDisk() {
        String experimentsValue = PrefsHolder.get().getString(EXPERIMENTS_SP_KEY, "");
        Logger.info("QTABTestCacheManager", "loadExperimentsFromDiskCache | experiments:\n" + experimentsValue);
        loadExperiments(experimentsValue);
    }

    /**
     * 解析实验对象并替换缓存
     *
     * @param experimentsValue 实验对象 json 内容
     * @return 解析的实验对象
     */
    public ConcurrentHashMap loadExperiments(String experimentsValue) {
        // 在解析试验配置前需要先清除缓存中已存在的试验配置
        ConcurrentHashMap map = new ConcurrentHashMap();
        // Clearing happens before parsing, so empty or malformed input leaves the cache empty, and
        // a lookup between this line and putAll sees no experiments.
        cache.clear();
        if (TextUtils.isEmpty(experimentsValue)) {
            return map;
        }
        try {
            JSONObject jsonObject = new JSONObject(experimentsValue);
            String experimentsJsonStr = jsonObject.optString("experiments");
            if (TextUtils.isEmpty(experimentsJsonStr)) {
                return map;
            }
            parseExperiments(experimentsJsonStr, map);
        } catch (Exception e) {
            Logger.error(e);
        }
        // After an exception, the map holds only the entries parsed before it, and those are still
        // cached.
        cache.putAll(map);
        return map;
    }

    /**
     * 持久化GroupIds
     */
    public void saveGroups() {
        try {
            JSONArray groupArray = new JSONArray();
            for (String groupKey : groupKeys) {
                // Keys are split on every underscore, and only two-part keys are saved: "12_3"
                // becomes {gid: 3, expid: 12}, while an id containing an underscore, such as
                // "a_b_3", stays in memory but is not stored.
                String[] groupIds = groupKey.split("_");
                if (groupIds.length == 2) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("gid", groupIds[1]);
                    jsonObject.put("expid", groupIds[0]);
                    groupArray.put(jsonObject);
                }
            }
            // Pending reports are flushed before the group list is saved to ProfileStore.
            if (ABTestSdk.getInstance().getReporter() != null)
                ABTestSdk.getInstance().getReporter().flush();
            ProfileStore.save(ABTestSdk.getInstance().getContext(), groupArray);
        } catch (JSONException e) {
            Logger.info("QTABTestCacheManager", "JSONException e = " + e.getMessage());
        }
    }

    /**
     * Never instantiated; it only holds INSTANCE, so creation waits until getInstance first runs.
     */
    private abstract static class InstanceHolder {
        static final ExperimentCacheManager INSTANCE = new ExperimentCacheManager();

        static ExperimentCacheManager getInstance() {
            return INSTANCE;
        }
    }

}
