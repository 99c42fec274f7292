package plugin;

/** Turns values into bytes and back. */
public interface MessageCodec {
  byte[] encodeMessage(Object message);

  /**
   * Must read back what encodeMessage of the same codec writes.
   */
  Object decodeMessage(byte[] message);
}
