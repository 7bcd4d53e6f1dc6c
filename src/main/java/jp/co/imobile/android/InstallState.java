/*
 * Maps install status to the integers 0 and 1. getValue and baseValue return the same boxed
 * number; baseValue serves the ValueEnum interface.
 */
package jp.co.imobile.android;

/**
 * アプリケーションインストール状態数値をあらわします
 *
 */
enum InstallState implements ValueEnum {

    /**
     * インストールされていない状態
     */
    NOT_INSTALLED(0),
    /**
     * インストールされている状態
     */
    INSTALLED(1);

    private final Integer value;

    private InstallState(Integer i) {
        this.value = i;
    }

    /**
     * 状態の数値を返します
     *
     * @return 数値
     */
    public final Integer getValue() {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object baseValue() {
        return value;
    }
}
