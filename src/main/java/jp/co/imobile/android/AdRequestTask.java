package jp.co.imobile.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a request on the executor: builds its ads and hands them, or the error, to its session. Slots that found
 * no ad are left out; a request that found none fails with NOT_FOUND.
 */
final class AdRequestTask implements Runnable {

    private final AdController controller;
    private final AdRequestSession session;

    AdRequestTask(AdController controller, AdRequestSession session) {
        this.controller = controller;
        this.session = session;
        controller.session.set(session);
    }

    @Override
    public final void run() {
        try {
            List found = new ArrayList();
            for (Object each : this.controller.buildAdResults()) {
                if (((AdResultPair) each).adInfo.getIconType() != null) {
                    found.add(each);
                }
            }
            if (found.isEmpty()) {
                this.session.fail(new AdRequestResult(AdRequestResultType.NOT_FOUND, "no ad was found for " + this.controller.getSpotInfo()));
            } else {
                this.session.deliver(found, this.controller.getDeliverySetting().getFrequencySetting());
            }
        } catch (AdRequestException e) {
            this.session.fail(e.getResult());
        } catch (RuntimeException e) {
            AdLog.error("request failed", e);
            this.session.fail(new AdRequestResult(AdRequestResultType.UNKNOWN_ERROR, e.toString()));
        }
    }
}
