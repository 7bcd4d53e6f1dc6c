/*
 * Fragment that shows a fixed tutorial layout and does nothing beyond inflating it.
 */
package jp.welvivo.frienger.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("ValidFragment")
public class Tutorial03 extends Fragment{
	public Context context;
	
	/**
	 * This is the only constructor, and context must be set before onCreateView, which uses it to
	 * resolve the layout id.
	 */
	public Tutorial03(Context context){
		this.context = context;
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
				
		// The layout is looked up by name against the context's package rather than through R.
		return inflater.inflate(context.getResources().getIdentifier(
				"fg_tutorial02_layout", "layout",
				context.getPackageName()), container, false);
	}
}
