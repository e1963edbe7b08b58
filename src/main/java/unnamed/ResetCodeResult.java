package unnamed;

// 校时恢复码：窗口开始时间（毫秒）与规范化后的码
public final class ResetCodeResult {
    public final long timestamp;
    public final String value;

    public ResetCodeResult(long timestamp, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
