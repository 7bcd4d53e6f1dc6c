package net.talterel.sdk.listener;

/**
 * The callback interface you must implement, if you want the callback to be displayed 
 * when you finish the XML request.
 * 
 */
public interface AdcXMLRequestListener {

  /**
   * Handles success of XML request.
   */
  void onAdcXMLRequestSucceful();

  /**
   * Handles exception while working with XML file.
   * 
   * @param e
   *            the exception that occurred
   */
  void onAdcXMLRequestError(Exception e);

  /**
   * Handles exception when a timeout occurs.
   * 
   * @param e
   *            the timeout exception
   */
  void onAdcXMLRequestTimeout(Exception e);
}
