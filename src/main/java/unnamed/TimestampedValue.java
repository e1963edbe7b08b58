/*
 * Pairs a string value with a long timestamp, both set once in the constructor and final.
 */
package unnamed;

// 字符串值及其时间戳
public final class TimestampedValue {
    public final String value;
    public final long timestamp;

    public TimestampedValue(String value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
