package jp.co.imobile.android;

/**
 * Looks up ValueEnum constants by the value they stand for.
 */
final class ValueEnumUtil {

    private ValueEnumUtil() {
    }

    /**
     * Returns the constant of values whose base value equals value, or fallback if none does.
     */
    static ValueEnum fromBaseValue(ValueEnum[] values, Object value, ValueEnum fallback) {
        for (ValueEnum each : values) {
            if (each.baseValue().equals(value)) {
                return each;
            }
        }
        return fallback;
    }
}
