/*
 * Shows one tutorial page inside a fragment by loading a server page into a WebView. onCreateView
 * inflates the layout, finds the WebView by resource name, enables JavaScript and loads BASE_URL
 * plus "/statics/tutorial/" plus step, so the step number picks the page.
 */
package jp.welvivo.frienger.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.welvivo.frienger.GlobalData;

@SuppressLint({ "ValidFragment", "SetJavaScriptEnabled" })
public class Tutorial01 extends Fragment{

	
	public Context context;
	public int step;
	public boolean loaded = false;
	
	// Leaves context null and step 0, so onCreateView falls back to the host activity and loads
	// "/statics/tutorial/0".
	public Tutorial01(){
		
	}

	public Tutorial01(Context context, int step){
		this.context = context;
		this.step = step;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (context == null) {
			context = getActivity();
		}
		// The layout and view ids are resolved by name with getIdentifier against the context's
		// package, so renaming these resources breaks the lookup.
		View rootView = inflater.inflate(context.getResources().getIdentifier(
				"fg_tutorial01_layout", "layout",
				context.getPackageName()), container, false);
		
		WebView webview = 
			(WebView)rootView.findViewById(context.getResources().getIdentifier("wvTutorial", "id", 
					context.getPackageName()));
				WebSettings ws = webview.getSettings();
				ws.setJavaScriptEnabled(true);
				webview.setVerticalScrollBarEnabled(false);
				webview.setWebViewClient(new WebViewClient(){
					 @Override
					 public void onReceivedSslError(WebView view,
					  SslErrorHandler handler, SslError error) {
					  // Any SSL certificate error cancels the load instead of proceeding, so the
					  // page is not shown.
					  handler.cancel();
					 }					 
	
				});
				webview.loadUrl(GlobalData.BASE_URL+"/statics/tutorial/"+step);
				
		
				
		return rootView;
	}

}
