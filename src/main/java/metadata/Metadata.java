/*
 * Wraps the decoded entries in a fixed-size list that Arrays.asList backs with the varargs array.
 */
package metadata;

import java.util.Arrays;
import java.util.List;

/** The decoded entries. */
public final class Metadata {
  public final List<Object> entries;

  public Metadata(Object... entries) {
    this.entries = Arrays.asList(entries);
  }
}
