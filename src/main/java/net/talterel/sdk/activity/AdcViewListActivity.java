/*
 * Shows the SDK's ads as a paged list in a ListActivity whose header, footer, rows and strings are
 * looked up by name at run time. onCreate registers the activity with AdcController, clears its
 * data list and asks for the first page. Scrolling to the last row asks for the next one, and the
 * loading flag lets requestMore start only one request at a time. AdcController fills its own list
 * on the request's thread and answers through the AdcXMLRequestListener methods, which clear the
 * flag and update the footer or show an error dialog. Each row drawn sends an impression, and the
 * conversion watchdog runs only between onResume and onPause.
 */
package net.talterel.sdk.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.AdcConversionSendWatchdog;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcViewHolder;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

/**
 * The ad list: pages of ads with their icons, an impression for each ad shown, the detail of a
 * tapped ad and its link. Conversions are sent while the list is open.
 */
public class AdcViewListActivity extends ListActivity implements AdcXMLRequestListener, AdcNetworkNotifyListener {

	/**
	 * Holds the ads shown. Its notifyDataSetChanged copies AdcController's whole list, so the
	 * adapter is rebuilt each time rather than appended to.
	 */
	private ArrayAdapter<AdcAdData> adapter;
	private TextView footerText;
	private ProgressBar footerProgress;
	/**
	 * Set from requestMore until a success, error or unreachable callback arrives. While it is
	 * set, scrolling asks for nothing more.
	 */
	private boolean loading;

	/**
	 * Ids are looked up by type and name in the host app's package, so every layout, string and
	 * drawable named here must exist there. A name that is not found gives 0.
	 */
	private int res(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * Reads ADC_TITLE_BAR_TYPE from the application's manifest meta-data. The STRING type is used
	 * only when the package itself cannot be found.
	 */
	private int titleBarType() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return Integer.parseInt(appInfo.metaData.get("ADC_TITLE_BAR_TYPE").toString());
		} catch (PackageManager.NameNotFoundException e) {
			return AdcUtils.ADC_TITLEBAR_TYPE.STRING.value();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before super.onCreate and before any content is set, so
		// the title bar type is decided first.
		if (titleBarType() == AdcUtils.ADC_TITLEBAR_TYPE.NONE.value()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		setTitle(res("string", "talterel_appname"));

		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(res("layout", "talterel_view_header"), null);
		View footer = inflater.inflate(res("layout", "talterel_view_footer"), null);
		footerText = (TextView) footer.findViewById(res("id", "talterel_list_view_FooterTextView"));
		footerProgress = (ProgressBar) footer.findViewById(res("id", "talterel_list_view_footer_progressbar"));
		// Header and footer are added as not selectable, so tapping them opens no detail dialog.
		getListView().addHeaderView(header, null, false);
		getListView().addFooterView(footer, null, false);

		// If setActivity throws, an error dialog is shown that finishes the activity when OK is
		// pressed. No adapter or scroll listener is set up in that case.
		try {
			AdcController.setActivity(this);
		} catch (AdcInitNotReachableNextworkExcepsion e) {
			showError("talterel_list_view_error_dialog_msg_init_network", true);
			return;
		}
		AdcController.resetDataList();
		adapter = new AdListAdapter(this);
		setListAdapter(adapter);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last visible row reaches the end, and totalItemCount counts the
				// header and footer. Example: 1 header, 10 ads and 1 footer give a total of 12, so
				// firstVisibleItem 5 with 7 visible rows (5 + 7 = 12) asks for more. The
				// getCount() > 0 check leaves the first page to onCreate.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && adapter.getCount() > 0) {
					requestMore();
				}
			}
		});
		// The first page is asked for directly, because the scroll listener asks only once the
		// adapter has rows.
		requestMore();
	}

	/** Requests the next page, unless one is on its way or the server has no more ads. */
	private void requestMore() {
		if (loading || !AdcController.isNextAdData()) {
			return;
		}
		// The flag is set before the request starts, so a scroll during the request cannot start a
		// second one.
		loading = true;
		footerText.setText(res("string", "talterel_list_view_footer_text_view"));
		// The controller gets the adapter and the footer's progress bar, and it reports back
		// through this activity's listener methods.
		AdcController.requestDataList(this, adapter, footerProgress);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Conversions are sent only while the list is in the foreground: the watchdog starts here
		// and stops in onPause.
		AdcConversionSendWatchdog.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdcConversionSendWatchdog.stop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItemAtPosition is used instead of the adapter because position also counts the header
		// row.
		showDetail((AdcAdData) l.getItemAtPosition(position));
	}

	/**
	 * Builds a dialog with no title from the talterel_view_detail layout and fills it from the
	 * tapped ad. The install and close buttons are wired before the dialog is shown.
	 */
	private void showDetail(final AdcAdData ad) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(res("layout", "talterel_view_detail"));
		AdcController.setAppIcon((ImageView) dialog.findViewById(res("id", "talterel_detail_view_appIcon")), ad.getImageIcon());
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_appName"))).setText(ad.getTitle());
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_marketName"))).setText(ad.getMarketName());
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_category"))).setText(ad.getCategory());
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_price"))).setText(priceText(ad));
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_point"))).setText(pointText(ad));
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_conversionEditText"))).setText(ad.getCvCondition());
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_descriptionEditText"))).setText(ad.getDescription());
		((TextView) dialog.findViewById(res("id", "talterel_detail_view_detailEditText"))).setText(ad.getDetail());
		Button install = (Button) dialog.findViewById(res("id", "talterel_detail_view_install_button"));
		bindInstallButton(install, ad);
		dialog.findViewById(res("id", "talterel_detail_view_close_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * A price of 0 shows the free string. Any other price is formatted into the price string's
	 * placeholder.
	 */
	private String priceText(AdcAdData ad) {
		return ad.getPrice() == 0 ? getString(res("string", "talterel_list_view_price_text_view_free"))
				: getString(res("string", "talterel_list_view_price_text_view"), ad.getPrice());
	}

	private String pointText(AdcAdData ad) {
		// The point value is cast to int before it is formatted, so the placeholder gets a whole
		// number.
		return getString(res("string", "talterel_list_view_point_text_view"), (int) ad.getPoint());
	}

	private void bindInstallButton(Button button, final AdcAdData ad) {
		// Installed and not-installed ads differ only in the button's text and background. Both
		// open the ad's link URL through AdcController.onClick.
		button.setText(res("string", ad.isInstalled() ? "talterel_list_view_installed_button" : "talterel_list_view_install_button"));
		button.setBackgroundResource(res("drawable", ad.isInstalled() ? "talterel_installed_button" : "talterel_install_button"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdcController.onClick(ad.getLinkUrl());
			}
		});
	}

	/**
	 * The message is a string resource name. The dialog is built on the UI thread because callers
	 * may be on the request's thread. Only the init failure passes finishOnClose as true, which
	 * closes the list when OK is pressed.
	 */
	private void showError(final String message, final boolean finishOnClose) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AdcViewListActivity.this)
						.setTitle(res("string", "talterel_list_view_error_dialog_title"))
						.setMessage(res("string", message))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (finishOnClose) {
									finish();
								}
							}
						}).show();
			}
		});
	}

	/** Called on the request's thread once a page has arrived. */
	@Override
	public void onAdcXMLRequestSucceful() {
		// The flag and footer are changed on the UI thread because this callback arrives on the
		// request's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = false;
				// The footer switches to the no-data text once the controller reports that no
				// further page follows.
				footerText.setText(res("string", AdcController.isNextAdData() ? "talterel_list_view_footer_text_view"
						: "talterel_list_view_footer_text_view_no_data"));
			}
		});
	}

	@Override
	public void onAdcXMLRequestError(Exception e) {
		AdcLog.error("ad list request error", e);
		// Clearing the flag lets the next scroll to the end try again. The error dialog leaves the
		// list open.
		loading = false;
		showError("talterel_list_view_error_dialog_msg_network", false);
	}

	@Override
	public void onAdcXMLRequestTimeout(Exception e) {
		// A timeout is handled the same way as any other request error.
		onAdcXMLRequestError(e);
	}

	@Override
	public void onAdcRequestNotReachableStatusError() {
		loading = false;
		showError("talterel_list_view_error_dialog_msg_network", false);
	}

	private class AdListAdapter extends ArrayAdapter<AdcAdData> {

		AdListAdapter(Context context) {
			// Starts with its own empty list and resource id 0, because getView inflates every row
			// itself.
			super(context, 0, new java.util.ArrayList<AdcAdData>());
		}

		/** The SDK fills its list on the request's thread; the list shown takes it over on the UI thread. */
		@Override
		public void notifyDataSetChanged() {
			// Notify-on-change is turned off so clear and addAll do not each fire a change. The
			// single super call then announces the whole copy.
			setNotifyOnChange(false);
			clear();
			addAll(AdcController.getAdDataList());
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AdcViewHolder holder;
			// A recycled row keeps its view holder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(res("layout", "talterel_view_list"), parent, false);
				holder = new AdcViewHolder();
				holder.appIcon = (ImageView) convertView.findViewById(res("id", "talterel_list_view_appIcon"));
				holder.appName = (TextView) convertView.findViewById(res("id", "talterel_list_view_appName"));
				holder.description = (TextView) convertView.findViewById(res("id", "talterel_list_view_description"));
				holder.price = (TextView) convertView.findViewById(res("id", "talterel_list_view_price"));
				holder.button = (Button) convertView.findViewById(res("id", "talterel_list_view_install_button"));
				convertView.setTag(holder);
			} else {
				holder = (AdcViewHolder) convertView.getTag();
			}
			AdcAdData ad = getItem(position);
			AdcController.setAppIcon(holder.appIcon, ad.getImageIcon());
			holder.appName.setText(ad.getTitle());
			holder.description.setText(ad.getDescription());
			// AdcUtils.usePointDisplayItem decides whether the row shows points or the price.
			holder.price.setText(AdcUtils.usePointDisplayItem() ? pointText(ad) : priceText(ad));
			bindInstallButton(holder.button, ad);
			// An impression is sent each time a row is bound, so a row scrolled out and back in
			// sends another one.
			AdcController.sendImpression(ad);
			return convertView;
		}
	}
}
