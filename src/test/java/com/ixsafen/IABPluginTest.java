/*
 * Robolectric tests for IABPlugin that check the IABAndroidManager messages it sends through
 * UnityPlayer, with robolectric.bindRealServices set and the market taken from
 * MarketBillingService.current. Before each test the singleton is dropped by reflection; after
 * each, the property is cleared and a default MarketBillingService is put back. The default market
 * cancels purchases and restores nothing. PaidMarket instead signs each purchase with a given RSA
 * key and nonce, so the last test can check that only a purchase signed with the app's key and
 * carrying the request's nonce is reported.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import jp.welvivo.TowerDefense.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {

	private MainActivity activity;
	private IABPlugin plugin;

	@Before
	public void launch() throws Exception {
		// The property is set before the activity is built and cleared again in reset.
		System.setProperty("robolectric.bindRealServices", "true");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Field instance = IABPlugin.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UnityPlayer.messages.clear();
		plugin = IABPlugin.instance();
	}

	@After
	public void reset() {
		System.clearProperty("robolectric.bindRealServices");
		MarketBillingService.current = new MarketBillingService();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String sent() {
		return UnityPlayer.messages.toString();
	}

	@Test
	public void initBindsTheServiceAndKeepsTheKeyEncrypted() {
		plugin.init("MIIBkey");
		idle();
		assertEquals("[IABAndroidManager.billingSupported(1)]", sent());
		assertEquals("MIIBkey", plugin.getPublicKey());
		// getPublicKey returns the key, yet the P31Prefs preferences must not hold it as plain
		// text.
		assertFalse(activity.getSharedPreferences("P31Prefs", 0).getAll().toString().contains("MIIBkey"));
		plugin.startCheckBillingAvailableRequest();
		idle();
		// A second availability check sends one more message, for two in all.
		assertEquals(2, UnityPlayer.messages.size());
	}

	@Test
	public void purchaseIsCancelledAndRestoreFindsNothing() {
		plugin.init("MIIBkey");
		idle();
		plugin.purchaseProduct("gem_pack");
		plugin.restoreTransactions();
		idle();
		assertEquals("[IABAndroidManager.billingSupported(1), IABAndroidManager.purchaseCancelled(gem_pack), IABAndroidManager.transactionsRestored()]", sent());
	}

	@Test
	public void messagesWhileStoppedAreSentOnceBoundAgain() {
		plugin.init("MIIBkey");
		idle();
		// A restore after stopService fails for lack of a billing service. Its failure message
		// appears only after init binds again, just before billingSupported.
		plugin.stopService();
		plugin.restoreTransactions();
		idle();
		assertEquals(1, UnityPlayer.messages.size());
		plugin.init("MIIBkey");
		idle();
		assertTrue(sent(), sent().endsWith("IABAndroidManager.transactionRestoreFailedEvent(attempted to call restoreTransactions with a null billingService), IABAndroidManager.billingSupported(1)]"));
	}

	/** A Market that sells: each purchase comes back signed by the given key. */
	private static class PaidMarket extends MarketBillingService {
		private final PrivateKey signer;
		private final long nonce;

		PaidMarket(PrivateKey signer, long nonce) {
			this.signer = signer;
			this.nonce = nonce;
		}

		@Override
		public long requestPurchase(String packageName, String productId, String payload, long requestNonce, Callback callback) {
			try {
				// Signs the purchase JSON with SHA1withRSA. A nonce of 0 echoes the request's
				// nonce, and any other value replaces it.
				String data = "{\"nonce\":" + (nonce == 0 ? requestNonce : nonce) + ",\"orders\":[{\"productId\":\"" + productId + "\",\"purchaseState\":0}]}";
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(signer);
				signature.update(data.getBytes("UTF-8"));
				callback.onPurchaseStateChanged(data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Reports RESULT_OK after the signed purchase data has been delivered to the callback.
			return respond(callback, RESULT_OK);
		}
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Makes a fresh 1024-bit RSA pair on each call, so two calls give unrelated keys.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private void buyFrom(PaidMarket market, KeyPair appKeys) {
		MarketBillingService.current = market;
		// The plug-in is given the Base64 form of appKeys' public half as its key.
		plugin.init(Base64.encodeToString(appKeys.getPublic().getEncoded(), Base64.NO_WRAP));
		idle();
		plugin.purchaseProduct("gem_pack");
		idle();
	}

	@Test
	public void onlyAPurchaseSignedWithTheAppKeyAndOurNonceIsReported() throws Exception {
		KeyPair appKeys = keys();
		buyFrom(new PaidMarket(appKeys.getPrivate(), 0), appKeys);
		// With the app's key and the echoed nonce, the verified purchase data and
		// purchaseSucceeded are both sent.
		assertTrue(sent(), sent().contains("purchaseSignatureVerified({\"nonce\":"));
		assertTrue(sent(), sent().endsWith("IABAndroidManager.purchaseSucceeded(gem_pack)]"));

		UnityPlayer.messages.clear();
		plugin.stopService();
		// A market that signs with a different key, and then one that forces nonce 42, each leave
		// only billingSupported. stopService before each one lets init bind the newly set market.
		buyFrom(new PaidMarket(keys().getPrivate(), 0), appKeys);
		plugin.stopService();
		buyFrom(new PaidMarket(appKeys.getPrivate(), 42), appKeys);
		assertEquals("[IABAndroidManager.billingSupported(1), IABAndroidManager.billingSupported(1)]", sent());
	}
}
