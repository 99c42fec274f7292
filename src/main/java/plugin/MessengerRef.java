package plugin;

/** The host engine's binary messenger; the host hands it in. */
public interface MessengerRef {

  /** Registers the handler for the channel, or unregisters with null. */
  void setMessageHandler(String channel, BinaryHandler handler, TaskQueue taskQueue);

  /** Takes an encoded message and returns the encoded reply. */
  interface BinaryHandler {
    /**
     * Raw bytes in and out; MessageChannelApi wraps a codec around it.
     */
    byte[] onMessage(byte[] message);
  }

  /** The host's token for the thread that handlers run on; null is the platform thread. */
  interface TaskQueue {
  }
}
