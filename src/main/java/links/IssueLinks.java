/*
 * Prefixes the id with issue and a space, so a null id gives issue null.
 */
package links;

/**
 * 错误信息中附带的问题编号
 */
public class IssueLinks {

    public static String get(String id) {
        return "issue " + id;
    }
}
