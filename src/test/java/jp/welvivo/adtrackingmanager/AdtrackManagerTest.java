/*
 * Launches the game's main activity under Robolectric and then empties the connector's recorded
 * reports. It checks that one Track call and one Event("stage_clear") reach the connector, in that
 * order, each tagged jp.welvivo.TowerDefense.
 */
package jp.welvivo.adtrackingmanager;

import static org.junit.Assert.assertEquals;

import jp.adstore.tracking.android.AdStoreConnector;
import jp.welvivo.TowerDefense.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdtrackManagerTest {

	@Test
	public void trackAndEventReachTheTracker() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Cleared after the launch, so only the two calls below are compared.
		AdStoreConnector.reports.clear();
		AdtrackManager.Track();
		AdtrackManager.Event("stage_clear");
		assertEquals("[track jp.welvivo.TowerDefense, event jp.welvivo.TowerDefense stage_clear]", AdStoreConnector.reports.toString());
	}
}
