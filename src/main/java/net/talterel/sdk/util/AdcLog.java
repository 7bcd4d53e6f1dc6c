package net.talterel.sdk.util;

import android.util.Log;

import net.talterel.sdk.AdcConstants;

/**
 * SDK internal debug log utility class.
 * 
 */

public final class AdcLog implements AdcConstants {

  /**
   * log level enum.
   * 
   */
  public enum LOG_LEVEL {
    /**
     * log level for verbose logging.
     */
    VERBOSE(0),
    /**
     * log level for debug logging.
     */
    DEBUG(1),
    /**
     * log level for information logging.
     */
    INFO(2),
    /**
     * log level for warning logging.
     */
    WARNING(3),
    /**
     * log level for error logging.
     */
    ERROR(4);

    private final int level;

    /**
     * log level ranking.
     * 
     * @param level
     *            numeric rank of the level
     */
    LOG_LEVEL(int level) {
      this.level = level;
    }

    /**
     * 
     * @return numeric rank of the level
     */
    public int level() {
      return this.level;
    }
  }

  /**
   * Output VERBOSE log.
   * 
   * @param msg
   *            log message
   */
  public static void verbose(String msg) {

    if (ADC_LOG_LEVEL <= LOG_LEVEL.VERBOSE.level()) {
      Log.v("ADCROPSSDK", msg);
    }
  }

  /**
   * Output DEBUG log.
   * 
   * @param msg
   *            log message
   */
  public static void debug(String msg) {

    if (ADC_LOG_LEVEL <= LOG_LEVEL.DEBUG.level()) {
      Log.d("ADCROPSSDK", msg);
    }
  }

  /**
   * Output INFO log.
   * 
   * @param msg
   *            log message
   */
  public static void info(String msg) {

    if (ADC_LOG_LEVEL <= LOG_LEVEL.INFO.level()) {
      Log.i("ADCROPSSDK", msg);
    }
  }

  /**
   * Output WARN log.
   * 
   * @param msg
   *            log message
   */
  public static void warn(String msg) {

    if (ADC_LOG_LEVEL <= LOG_LEVEL.WARNING.level()) {
      Log.w("ADCROPSSDK", msg);
    }
  }

  /**
   * Output ERROR log.
   * 
   * @param msg
   *            log message
   */
  public static void error(String msg) {

    if (ADC_LOG_LEVEL <= LOG_LEVEL.ERROR.level()) {
      Log.e("ADCROPSSDK", msg);
    }
  }

  /**
   * Output ERROR log.
   * 
   * @param msg
   *            log message
   * @param t
   *            error exception
   */
  public static void error(String msg, Throwable t) {

    if (ADC_LOG_LEVEL <= LOG_LEVEL.ERROR.level()) {
      Log.e("ADCROPSSDK", msg, t);
    }
  }

}
