/*
 * Holds the shared warning logged when no context is available.
 */
package app.experiment2;

import links.IssueLinks;

public abstract class ErrorMessages {
    public static final String contextErrorMessage = "context参数为空|context参数不能为空，详见问题连接：" + IssueLinks.get("67316");
}
