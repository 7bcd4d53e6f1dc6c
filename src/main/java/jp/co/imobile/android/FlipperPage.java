package jp.co.imobile.android;

/**
 * The pages of an AdIconView's flipper, in the order the view adds them.
 */
enum FlipperPage {
    ICON_DISP(0),
    ERROR_DISP(1);

    private final int index;

    private FlipperPage(int index) {
        this.index = index;
    }

    final int getIndex() {
        return this.index;
    }
}
