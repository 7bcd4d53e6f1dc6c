package jp.co.imobile.android;

import android.view.View;

/**
 * When a view of a run mode starts and stops fetching ads.
 */
final class AdRunState {

    private final String name;
    private final boolean autoStart;

    AdRunState(String name, boolean autoStart) {
        this.name = name;
        this.autoStart = autoStart;
    }

    /**
     * Starts by themselves (attach, focus, visibility, network) only views of a mode that starts by itself, while visible.
     */
    final boolean canStart(AdView view) {
        return this.autoStart && view.getVisibility() == View.VISIBLE;
    }

    final boolean canStartByClient(AdView view) {
        return view.getVisibility() == View.VISIBLE;
    }

    final boolean canStop() {
        return true;
    }

    final boolean isStopState() {
        return false;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
