package webfeatures;

/** A feature whose support depends on the device. */
public interface ConditionalFeature {
}
