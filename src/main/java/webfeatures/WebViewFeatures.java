/*
 * Declares one feature, supported from API 23; loading this class registers it.
 */
package webfeatures;

public final class WebViewFeatures {
  public static final FeatureEntry DEFAULT_FEATURE = new FeatureEntry("VISUAL_STATE_CALLBACK", 23);
}
