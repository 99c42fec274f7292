/*
 * An ApiFeature under another type name; constructing one registers it in ApiFeature.VALUES.
 */
package webfeatures;

public class FeatureEntry extends ApiFeature {

  public FeatureEntry(String name, int frameworkApiLevel) {
    super(name, frameworkApiLevel);
  }
}
