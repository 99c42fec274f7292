package collection;

import java.util.HashMap;

/** A map created with an initial capacity. */
public class ArrayMap<K, V> extends HashMap<K, V> {

  public ArrayMap(int capacity) {
    // The capacity is only a sizing hint; the map still grows past it.
    super(capacity);
  }
}
