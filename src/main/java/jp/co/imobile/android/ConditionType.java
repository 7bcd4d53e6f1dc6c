package jp.co.imobile.android;

/**
 * What a condition's name ("nm") stands for ("ct" in the setting's JSON).
 */
enum ConditionType implements ValueEnum {

    NONE(0),
    /** nm is an application's package name */
    PACKAGE(1);

    private final int code;

    private ConditionType(int code) {
        this.code = code;
    }

    final int getCode() {
        return this.code;
    }

    static ConditionType[] conditionTypes() {
        return values();
    }

    @Override
    public final Object baseValue() {
        return Integer.valueOf(this.code);
    }
}
