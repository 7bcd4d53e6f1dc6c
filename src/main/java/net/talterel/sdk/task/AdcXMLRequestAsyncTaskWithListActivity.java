/*
 * Runs the XML controller's request in the background while the list screen is locked.
 * onPreExecute shows the progress bar and disables the activity's list. onPostExecute hides the
 * bar, re-enables the list and tells the adapter to refresh. The progress bar and activity may be
 * null and are then skipped, and the returned list is only logged by its size.
 */
package net.talterel.sdk.task;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.util.ArrayList;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.util.AdcLog;

/**
 * Request AsyncTask for ListActivity.
 * 
 */
public final class AdcXMLRequestAsyncTaskWithListActivity extends AsyncTask<String, Integer, ArrayList<?>> {

  private ArrayAdapter<?> adapter;

  private ProgressBar progress;

  private ListActivity activity;

  /**
   * @param activity
   *          activity whose list is disabled while loading
   * @param adapter
   *          adapter notified when the request finishes
   * @param progress
   *          progress bar shown while loading
   */
  public AdcXMLRequestAsyncTaskWithListActivity(ListActivity activity, ArrayAdapter<?> adapter, ProgressBar progress) {
    this.adapter = adapter;
    this.progress = progress;
    this.activity = activity;
  }

  @Override
  protected ArrayList<?> doInBackground(String... params) {
    // The string arguments passed to execute are ignored.
    return AdcController.getXmlController().request();
  }

  @Override
  protected void onPostExecute(ArrayList<?> result) {
    AdcLog.info("AdcXMLRequestAsyncTaskWithListActivity onPostExecute:" + result.size());

    if (progress != null) {
      progress.setVisibility(View.GONE);
    }

    if (activity != null) {
      activity.getListView().setEnabled(true);
      activity.getListView().setClickable(true);
    }

    // Unlike progress and activity, adapter is not null-checked, so it must be supplied to the
    // constructor.
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void onPreExecute() {
    if (progress != null) {
      progress.setVisibility(View.VISIBLE);
    }

    if (activity != null) {
      activity.getListView().setEnabled(false);
      activity.getListView().setClickable(false);
    }
  }

}
