/*
 * Wraps one EGL config together with the EGL10 interface and display it came from, and reads its
 * attributes one at a time through getConfigAttrib, which returns 0 whenever a query fails.
 * describe, matchesConfig and toString all go through getConfigAttrib, so each call makes fresh
 * EGL queries rather than using cached values.
 */
package com.unity3d.player;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class EglConfigHelper
{
  private EGL10 egl;
  private EGLDisplay display;
  final EGLConfig config;

  EglConfigHelper(EGL10 egl, EGLDisplay display, EGLConfig config)
  {
    this.egl = egl;
    this.display = display;
    this.config = config;
  }

  /**
   * Drains at most two pending error codes and stops at the first success code, formatting every
   * other code in hex after the prefix; a caller that has already read one error itself therefore
   * reports up to two more queued errors.
   */
  private static void logEglErrors(String prefix, EGL10 egl)
  {
    for (int i = 0; i < 2; i++)
    {
      int error = egl.eglGetError();
      // 12288 is EGL_SUCCESS
      if (error == 12288)
        break;
      l.Log(6, String.format("%s: EGL error: 0x%x", new Object[] { prefix, Integer.valueOf(error) }));
    }
  }

  /**
   * Returns the attribute value, or 0 when the query fails, so a failed query looks the same as a
   * real zero. The prefix carries the attribute in hex without 0x, for example 12320 gives
   * findConfigAttrib (3020).
   */
  final int getConfigAttrib(int attribute)
  {
    int value = 0;
    int[] result = new int[1];
    if (this.egl.eglGetConfigAttrib(this.display, this.config, attribute, result))
    {
      value = result[0];
    }
    else
    {
      int error = this.egl.eglGetError();
      // 12292 is EGL_BAD_ATTRIBUTE
      if (error != 12292)
        l.Log(6, String.format("findConfigAttrib: EGL error: 0x%x", new Object[] { Integer.valueOf(error) }));
      logEglErrors("findConfigAttrib (" + Integer.toHexString(attribute) + ")", this.egl);
    }
    return value;
  }

  /**
   * For alpha 0, buffer 16, channels 5, 6, 5, depth 16 and stencil 0 this gives RGB16 565 16/0,
   * while a 32-bit config with alpha 8, depth 24, stencil 8 and 4 samples gives RGBA32 8888 24/8
   * AAx4. Channel sizes are joined with no separator, and sample counts below 2 are left out.
   */
  final String describe()
  {
    int bufferSize = getConfigAttrib(12320);
    int redSize = getConfigAttrib(12324);
    int greenSize = getConfigAttrib(12323);
    int blueSize = getConfigAttrib(12322);
    int alphaSize = getConfigAttrib(12321);
    int depthSize = getConfigAttrib(12325);
    int stencilSize = getConfigAttrib(12326);
    int samples = getConfigAttrib(12337);
    int coverageSamples = getConfigAttrib(12513);
    StringBuilder builder = new StringBuilder();
    builder.append(alphaSize == 0 ? "RGB" : "RGBA").append(bufferSize).append(" ");
    builder.append(Integer.toString(redSize));
    builder.append(Integer.toString(greenSize));
    builder.append(Integer.toString(blueSize));
    builder.append(alphaSize == 0 ? "" : Integer.toString(alphaSize));
    builder.append(" ");
    builder.append(Integer.toString(depthSize));
    builder.append("/");
    builder.append(Integer.toString(stencilSize));
    if (samples >= 2)
      builder.append(" AAx").append(Integer.toString(samples));
    if (coverageSamples >= 2)
      builder.append(" CSAAx").append(Integer.toString(coverageSamples));
    return builder.toString();
  }

  /**
   * Compares only red, green, blue and alpha sizes, so depth, stencil and samples may differ; both
   * sides are queried live, and a failed query on both sides counts as equal because each returns
   * 0.
   */
  final boolean matchesConfig(EglConfigHelper other)
  {
    return (getConfigAttrib(12324) == other.getConfigAttrib(12324)) && (getConfigAttrib(12323) == other.getConfigAttrib(12323)) && (getConfigAttrib(12322) == other.getConfigAttrib(12322)) && (getConfigAttrib(12321) == other.getConfigAttrib(12321));
  }

  public final String toString()
  {
    // This array and names are parallel and must keep the same length and order, because the loop
    // prints names[i] beside the value queried for attributes[i].
    int[] attributes = { 12320, 12321, 12322, 12323, 12324, 12325, 12326, 12327, 12328, 12329, 12330, 12331, 12332, 12333, 12334, 12335, 12336, 12337, 12338, 12339, 12340, 12343, 12342, 12341, 12345, 12346, 12347, 12348, 12349, 12350, 12351, 12352, 12354, 12512, 12513 };
    String[] names = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT", "EGL_COVERAGE_BUFFERS_NV", "EGL_COVERAGE_SAMPLES_NV" };
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < attributes.length; i++)
      builder.append(String.format("  %s: %d\n", new Object[] { names[i], Integer.valueOf(getConfigAttrib(attributes[i])) }));
    return builder.toString();
  }
}
