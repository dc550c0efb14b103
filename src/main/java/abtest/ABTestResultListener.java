/*
 * Single-method callback through which ABTestSdk delivers a fetched ABTestResult.
 */
package abtest;

/**
 * 从服务端获取实验结果后的回调，每次获取只回调一次
 */
public interface ABTestResultListener {
    void onResult(ABTestResult result);
}
