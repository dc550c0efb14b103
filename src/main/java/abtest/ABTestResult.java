/*
 * Plain mutable holder of a variable's value and the experiment and group ids behind it; getExpId
 * just returns experimentId.
 */
package abtest;

/**
 * 实验变量的结果：变量值，以及给出它的实验id和实验组id（未命中实验时为空字符串）
 */
public class ABTestResult {
    public Object value;
    public String experimentId;
    public String groupId;

    public ABTestResult(Object value, String experimentId, String groupId) {
        this.value = value;
        this.experimentId = experimentId;
        this.groupId = groupId;
    }

    /**
     * @return 实验id
     */
    public String getExpId() {
        return experimentId;
    }
}
