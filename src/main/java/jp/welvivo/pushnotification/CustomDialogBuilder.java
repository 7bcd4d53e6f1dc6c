/*
 * Builds an AlertDialog whose whole body is a custom layout with a title, a message and two
 * buttons. The theme, layout and views are looked up by name in the context's own package, not
 * through R constants. The setters write straight into those views and return the builder for
 * chaining.
 */
package jp.welvivo.pushnotification;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialogBuilder extends AlertDialog.Builder{
	private final Context mContext;
	private TextView mTitle;
	private TextView mMessage;
	private Button mLeftBtn;
	private Button mRightBtn;
	
	public CustomDialogBuilder(Context context) {
        // getIdentifier returns 0 when no resource has that name, so the host package must define
        // the Theme_Trans style and the alert_dialog_custom layout with the ids ctitle, msg,
        // leftbtn and rightbtn.
        super(new ContextThemeWrapper(context,  context.getResources().getIdentifier("Theme_Trans", "style", context.getPackageName())));
        mContext = context;

        View layout = View.inflate(mContext, context.getResources().getIdentifier("alert_dialog_custom", "layout", context.getPackageName()), null);
        mTitle = (TextView) layout.findViewById(context.getResources().getIdentifier("ctitle", "id", context.getPackageName()));
        mMessage = (TextView) layout.findViewById(context.getResources().getIdentifier("msg", "id", context.getPackageName()));
        mLeftBtn = (Button) layout.findViewById(context.getResources().getIdentifier("leftbtn", "id", context.getPackageName()));
        mRightBtn = (Button) layout.findViewById(context.getResources().getIdentifier("rightbtn", "id", context.getPackageName()));

        // The inflated layout becomes the dialog's view, so text and listeners set through the
        // methods below appear inside it, not in the base builder's own title or button areas.
        setView(layout);

    }

    /**
     * Overrides the base setTitle so the text goes into the custom title view.
     */
    public CustomDialogBuilder setTitle(CharSequence text) {
        mTitle.setText(text);
        return this;
    }

    public CustomDialogBuilder setTitle(int resId) {
        mTitle.setText(resId);
        return this;
    }
    
    public CustomDialogBuilder setMessage(CharSequence text) {
        mMessage.setText(text);
        return this;
    }
    public CustomDialogBuilder setMessage(int resId) {
        mMessage.setText(resId);
        return this;
    }
    
    /**
     * A click runs only the given listener. Dismissing the dialog is left to that listener, as
     * PopupProxyActivity's handlers do.
     */
    public CustomDialogBuilder setLeftBtn(CharSequence text, android.view.View.OnClickListener onClickListener){
    	mLeftBtn.setText(text);
    	mLeftBtn.setOnClickListener(onClickListener);
    	return this;
    }
    
    public CustomDialogBuilder setRightBtn(CharSequence text, android.view.View.OnClickListener onClickListener){
    	mRightBtn.setText(text);
    	mRightBtn.setOnClickListener(onClickListener);
    	return this;
    }
}
