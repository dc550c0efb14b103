/*
 * Finds a named variable in the experiment's list and converts its text value to a Java type. The
 * target type comes from the caller's default value through typeOf, or from the variable's
 * declared type when there is no default. hasVariable uses the same mapping to test whether the
 * default's type matches.
 */
package app.experiment2;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 实验对象：实验id、实验组id、实验类型和它的变量
 * <p>
 * 变量类型为 NUMBER、STRING、JSON、BOOLEAN（不区分大小写），变量值按默认值的类型返回
 */
public class ExperimentInfo {
    public String experimentId;
    public String groupId;
    public String type;
    public List<Variable> variables;

    /**
     * 变量存在，且其类型与默认值的类型一致（默认值为 null 时只要求变量存在）
     */
    public boolean hasVariable(String name, Object defaultValue) {
        Variable variable = getVariable(name);
        // Type names compare ignoring case, so a default of 5 matches a variable typed "number". A
        // default of another class, such as a List, yields its simple name and matches only a
        // variable typed that way.
        return variable != null && (defaultValue == null || typeOf(defaultValue).equalsIgnoreCase(variable.type));
    }

    /**
     * 把变量值的文本转换为默认值的类型（默认值为 null 时按变量声明的类型），转换失败返回 null
     */
    public Object getVariableValue(String name, Object defaultValue) {
        Variable variable = getVariable(name);
        if (variable == null || variable.value == null) {
            return null;
        }
        // The declared type is upper-cased, so "json" selects the JSON branch. A null type becomes
        // "NULL" and falls to the default branch, which returns the raw text.
        String kind = defaultValue != null ? typeOf(defaultValue) : String.valueOf(variable.type).toUpperCase(Locale.ROOT);
        String value = variable.value;
        try {
            switch (kind) {
                case "NUMBER":
                    // 整数默认值得到整数，其它数字类型得到 Double
                    if (defaultValue == null || defaultValue instanceof Integer) return Integer.valueOf(value);
                    // For example, default 1.5 and text "2" give 2.0. A Long default also lands
                    // here and gives a Double.
                    return Double.valueOf(value);
                case "BOOLEAN":
                    // 只接受 true / false
                    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                        return Boolean.valueOf(value);
                    }
                    return null;
                case "JSON":
                    return new JSONObject(value);
                default:
                    // STRING and every unrecognised type return the text unchanged.
                    return value;
            }
        } catch (Exception e) {
            // NumberFormatException and JSONException both end here as null, the same result as a
            // missing variable.
            return null;
        }
    }

    /**
     * @return 名为 name 的变量，没有时为 null
     */
    public Variable getVariable(String name) {
        if (variables == null || name == null) {
            return null;
        }
        for (Variable variable : variables) {
            // The first match wins when names repeat, and a variable with a null name never
            // matches.
            if (name.equals(variable.name)) {
                return variable;
            }
        }
        return null;
    }

    /**
     * 默认值的 Java 类型对应的变量类型
     */
    private static String typeOf(Object value) {
        if (value instanceof Number) return "NUMBER";
        if (value instanceof Boolean) return "BOOLEAN";
        if (value instanceof JSONObject) return "JSON";
        if (value instanceof CharSequence) return "STRING";
        // Never reached with null, because both callers check defaultValue first.
        return value.getClass().getSimpleName();
    }

    /**
     * 实验变量：名称、类型和值的文本
     */
    public static class Variable {
        public String name;
        public String type;
        public String value;
    }
}
