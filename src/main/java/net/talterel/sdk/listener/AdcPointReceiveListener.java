package net.talterel.sdk.listener;

/**
 * This callback interface you must implement if you want to receive point callbacks
 * when a conversion has been sent successfully.
 * 
 */
public interface AdcPointReceiveListener {

  /**
   * Handles points assigned for a conversion.
   * 
   * @param articleId
   *            article id of the converted ad
   * @param point
   *            assigned points
   * @param resAgain
   *            RES_AGAIN value returned by the server
   */
  void onAdcPointAssignment(String articleId, float point, int resAgain);
}
