/*
 * Tests IABManager's billing flow under Robolectric against a PlayBillingService bound to Play's
 * billing intent, reading each outcome from the messages the manager sends to UnityPlayer. Every
 * test starts from a fresh manager and an empty message list, then usually calls init and an
 * inventory query before buying, consuming or asking for product details. A buy starts
 * IABActivityProxy, which launches the purchase screen; purchaseScreen feeds the screen's result
 * back to the proxy as Android would. paidPlay swaps in a service that lists and consumes what
 * sell records, and sell signs each purchase with either the key given to init or an unrelated
 * key, so signature checks can be exercised both ways.
 */
package jp.welvivo.iabgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PurchaseScreen;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

import jp.welvivo.TowerDefense.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IABManagerTest {

	/**
	 * Both RSA pairs are static and are generated only on the first launch, then reused by every
	 * later test; play's public key is what ready passes to init, so anything signed with other
	 * should fail verification.
	 */
	private static KeyPair play, other;
	private Application app;
	private IABManager iab;
	/** Play's service as the tests set it: the stand-in, or a paid one that owns what a test sells it. */
	private PlayBillingService service;
	/**
	 * Parallel lists: signatures entry i signs owned entry i. sell appends to both, and
	 * consumePurchase removes the same index from both, which keeps them aligned.
	 */
	private final ArrayList<String> owned = new ArrayList<String>(), signatures = new ArrayList<String>();

	@Before
	public void launch() throws Exception {
		if (play == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			play = generator.generateKeyPair();
			other = generator.generateKeyPair();
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		// Clearing the private static _instance by reflection lets getInstance below hand out a
		// new manager, so isSetupOK and _purchasedList from one test don't carry into the next.
		Field instance = IABManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Leftover messages from an earlier test would otherwise satisfy await before this test's
		// event arrives.
		UnityPlayer.messages.clear();
		iab = IABManager.getInstance();
		// Tests start bound to the plain service; paidPlay rebinds, and must do so before ready so
		// the manager binds to the paid one.
		bindPlay(new PlayBillingService(app));
	}

	private void bindPlay(PlayBillingService playService) {
		service = playService;
		// Robolectric connects any bind made with this action and package to service, so only
		// binds made after this call see the new service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ComponentName("com.android.vending", "billing"), service);
	}

	/** Play set to paid: it lists and consumes what the test sold (signed by the test's keys). */
	private void paidPlay() {
		bindPlay(new PlayBillingService(app) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
				// Only "inapp" queries see the sold items; other types, such as subscriptions, get
				// empty lists.
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", "inapp".equals(type) ? owned : new ArrayList<String>());
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", "inapp".equals(type) ? signatures : new ArrayList<String>());
				return answer;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				for (int i = 0; i < owned.size(); i++) {
					// Purchases are matched by their token text; since sell uses token-<sku>, two
					// sales of one SKU would share a token and only the first would be removed.
					if (owned.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
						owned.remove(i);
						signatures.remove(i);
						return 0;
					}
				}
				// Tokens the test never sold get the base service's answer.
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		});
	}

	/** A purchase Play would return, signed by key; it is owned from then on. */
	private Intent sell(String sku, KeyPair key) throws Exception {
		// The orderId suffix is the number of items owned before this sale, so the first sale in a
		// test is GPA.0.
		String json = "{\"orderId\":\"GPA." + owned.size() + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0,"
				+ "\"developerPayload\":\"dev\",\"purchaseToken\":\"token-" + sku + "\"}";
		// SHA1withRSA over the JSON's UTF-8 bytes, Base64-encoded, matches the data and signature
		// pair the manager is handed in the purchase result and in getPurchases.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		// The item counts as owned as soon as it is sold, even if the manager later refuses it, so
		// later inventory queries list it.
		owned.add(json);
		signatures.add(Base64.getEncoder().encodeToString(signer.sign()));
		// Shaped as Play's purchase result: RESPONSE_CODE 0 with the data and its signature as
		// extras.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signatures.get(signatures.size() - 1));
	}

	/** The first message to IABEventListener.event, waiting for the helper's background work. */
	private String await(String event) throws Exception {
		// 500 rounds of roughly 10 ms give up after about five seconds.
		for (int i = 0; i < 500; i++) {
			// Runs callbacks posted to the main thread, where some of the manager's results may be
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
			// Locked because background work may append while the list is scanned; the remove is
			// followed at once by return, so iteration never continues over the changed list.
			synchronized (UnityPlayer.messages) {
				for (String message : UnityPlayer.messages) {
					if (message.startsWith("IABEventListener." + event + "(")) {
						UnityPlayer.messages.remove(message);
						// Returns the text between the first '(' and the last character:
						// "IABEventListener.BillingSupported(true)" yields "true".
						return message.substring(message.indexOf('(') + 1, message.length() - 1);
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + event + " in " + UnityPlayer.messages);
	}

	/**
	 * Brings the manager to the state buys and detail calls need;
	 * guardsRefuseBeforeSetupAndQueryAndForUnownedItems shows those calls failing before init and
	 * before the query.
	 */
	private void ready() throws Exception {
		iab.init(Base64.getEncoder().encodeToString(play.getPublic().getEncoded()));
		assertEquals("true", await("BillingSupported"));
		iab.queryInventoryAsync();
		await("QueryInventorySucceeded");
	}

	/** The proxy the buy call started opens Play's purchase screen; Play answers with result (null: the stand-in's screen). */
	private Activity purchaseScreen(Intent result) {
		// Building the proxy from the intent the buy call started runs its setup, which opens the
		// purchase screen through an IntentSender that the shadow records.
		Activity proxy = Robolectric.buildActivity(IABActivityProxy.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
		// The purchase screen's intent; it is used only when no result is given.
		Intent screen = shadowOf(app).getNextStartedActivity();
		int code = Activity.RESULT_OK;
		// With no result, PurchaseScreen runs and its own result code and intent go back to the
		// proxy; otherwise RESULT_OK and the given intent are used.
		if (result == null) {
			ActivityController<PurchaseScreen> shown = Robolectric.buildActivity(PurchaseScreen.class, screen).setup();
			code = shadowOf(shown.get()).getResultCode();
			result = shadowOf(shown.get()).getResultIntent();
		}
		// Delivered under the proxy's own request code, as Android would.
		shadowOf(proxy).callOnActivityResult(request.requestCode, code, result);
		return proxy;
	}

	@Test
	public void initReportsBillingSupported() throws Exception {
		// Setup reports success even with a string that is not an encoded key.
		iab.init("key");
		assertEquals("true", await("BillingSupported"));
		assertTrue(iab.isSetupOK);
	}

	@Test
	public void initWithoutPlayReportsTheFailure() throws Exception {
		// A null component and service make the bind fail, so the event carries the failure text
		// with response 3 instead of "true".
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), null, null);
		iab.init("key");
		assertEquals("Google Play billing is not available (response 3)", await("BillingSupported"));
	}

	@Test
	public void queryInventoryListsNothingOwned() throws Exception {
		ready();
		iab.queryInventoryAsyncAndConsume();
		assertEquals("{\"ListSkus\":\"\", \"error\":\"\"}", await("QueryInventoryAndConsumeSucceeded"));
	}

	@Test
	public void productDetailsComeFromPlay() throws Exception {
		ready();
		iab.getProductDetail("gem_pack_small");
		assertTrue(await("GetProductDetailSucceeded").contains("\"price\":\"¥120\""));
		iab.getProductDetail("monthly_pass");
		assertTrue(await("GetProductDetailSucceeded").contains("\"type\":\"subs\""));
		iab.getProductDetail("no_such_item");
		assertTrue(await("GetProductDetailFailed").contains("Unknown Error"));
		// SKUs are joined with '#'; the answer is one JSON object keyed by each SKU, in the order
		// given.
		iab.getAllProductsDetail("gem_pack_large#tower_unlock");
		String all = await("GetAllProductsDetailSucceeded");
		assertTrue(all, all.contains("{\"gem_pack_large\":{") && all.contains(",\"tower_unlock\":{"));
	}

	@Test
	public void everyBuyComesBackCancelledFromTheStandIn() throws Exception {
		ready();
		iab.buyProductAndNotComsume("gem_pack_small", "dev");
		assertTrue(purchaseScreen(null).isFinishing());
		assertTrue(await("PurchaseFailed").contains("The purchase was cancelled"));
		iab.buyProductAndComsume("gem_pack_small", "dev");
		purchaseScreen(null);
		// A failed buy-and-consume reports a JSON object that starts with the SKU.
		assertTrue(await("PurchaseAndComsumeFailed").startsWith("{\"sku\":\"gem_pack_small\""));
		iab.buyUnmanagedProduct("tower_unlock");
		purchaseScreen(null);
		await("PurchaseUnmanagedFailed");
		iab.subscribeProduct("monthly_pass", "dev");
		purchaseScreen(null);
		await("SubscribeFailed");
	}

	@Test
	public void aBuyPlayRefusesAtOnceClosesTheProxy() throws Exception {
		ready();
		// Play refuses this SKU at once, so no screen result is needed: the proxy closes and
		// PurchaseFailed names the SKU.
		iab.buyProductAndNotComsume("no_such_gem", "dev");
		Activity proxy = Robolectric.buildActivity(IABActivityProxy.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(await("PurchaseFailed").contains("refused to sell no_such_gem"));
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void guardsRefuseBeforeSetupAndQueryAndForUnownedItems() throws Exception {
		// Guards in order: before init every call asks for init; after init, buys still need the
		// inventory query; after it, consuming an unowned item fails; finishedApp puts the manager
		// back to needing init.
		iab.buyProductAndComsume("gem_pack_small", "dev");
		assertTrue(await("PurchaseAndConsumeFailed").contains("You must call init()"));
		iab.init("key");
		await("BillingSupported");
		iab.subscribeProduct("monthly_pass", "dev");
		assertTrue(await("SubscribeFailed").contains("You must call queryInventoryAsyncAndConsume()"));
		iab.queryInventoryAsync();
		await("QueryInventorySucceeded");
		iab.comsumeProduct("gem_pack_small");
		assertTrue(await("ConsumeFailed").contains("has not been purchased"));
		iab.finishedApp();
		iab.getProductDetail("gem_pack_small");
		assertTrue(await("GetProductDetailFailed").contains("You must call init()"));
	}

	@Test
	public void paidBuySucceedsAndConsumeRemovesIt() throws Exception {
		paidPlay();
		ready();
		iab.buyProductAndNotComsume("gem_pack_small", "dev");
		// Signed with play's key, so verification passes and the success JSON carries the payload
		// and the first order id, GPA.0.
		purchaseScreen(sell("gem_pack_small", play));
		String bought = await("PurchaseSucceeded");
		assertTrue(bought, bought.contains("\"developerPayload\":\"dev\"") && bought.contains("\"skuDetail\":{\"orderId\":\"GPA.0\""));
		iab.buyProductAndNotComsume("gem_pack_small", "dev");
		// The SKU is still owned and not consumed, so a second buy of it is refused.
		assertTrue(await("PurchaseFailed").contains("already been purchased"));
		iab.comsumeProduct("gem_pack_small");
		assertTrue(await("ConsumeSucceeded").startsWith("{\"sku\":\"gem_pack_small\""));
		// Consuming clears both the manager's list and Play's owned list, the latter through the
		// overridden consumePurchase.
		assertTrue(iab._purchasedList.isEmpty() && owned.isEmpty());
		iab.buyProductAndComsume("tower_unlock", "dev");
		purchaseScreen(sell("tower_unlock", play));
		await("PurchaseAndComsumeSucceeded");
	}

	@Test
	public void purchasesWithABadSignatureAreRefused() throws Exception {
		paidPlay();
		// Sold before ready so the inventory query finds both; only the one signed with play's key
		// passes, so ListSkus holds gem_pack_small alone.
		sell("gem_pack_small", play);
		sell("gem_pack_large", other);
		ready();
		iab.queryInventoryAsyncAndConsume();
		assertEquals("{\"ListSkus\":\"gem_pack_small\", \"error\":\"\"}", await("QueryInventoryAndConsumeSucceeded"));
		iab.buyProductAndNotComsume("tower_unlock", "dev");
		purchaseScreen(sell("tower_unlock", other));
		assertTrue(await("PurchaseFailed").contains("has a bad signature"));
		iab.buyProductAndNotComsume("gem_pack_large", "dev");
		// Purchase data without a signature extra is refused.
		purchaseScreen(new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_pack_large\"}"));
		assertTrue(await("PurchaseFailed").contains("without data or signature"));
	}
}
