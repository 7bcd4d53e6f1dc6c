package jp.co.imobile.android;

/**
 * The install state a condition asks for ("oat" in the setting's JSON).
 */
enum ConditionOperation implements ValueEnum {

    NONE(0, null),
    INSTALLED(1, InstallState.INSTALLED),
    NOT_INSTALLED(2, InstallState.NOT_INSTALLED);

    private final int code;
    private final InstallState required;

    private ConditionOperation(int code, InstallState required) {
        this.code = code;
        this.required = required;
    }

    /**
     * true when the state found on the device is the one this operation asks for
     */
    final boolean holds(InstallState state) {
        return this.required == state;
    }

    static ConditionOperation[] operations() {
        return values();
    }

    @Override
    public final Object baseValue() {
        return Integer.valueOf(this.code);
    }
}
