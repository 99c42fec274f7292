package decoder;

import java.nio.ByteBuffer;

/** Holds the input to decode. */
public class MetadataInputBuffer {
  /**
   * Decode accepts only a heap buffer whose position is zero.
   */
  public ByteBuffer data;
}
