package net.talterel.sdk.listener;

/**
 * This callback interface you must implement, if you want system notification 
 * when the network access fails.
 * 
 */
public interface AdcNetworkNotifyListener {

  /**
   * Called when a request fails because the network is not reachable.
   */
  void onAdcRequestNotReachableStatusError();
}
