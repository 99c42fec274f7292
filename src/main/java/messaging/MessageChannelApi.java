package messaging;

import plugin.MessageCodec;
import plugin.MessengerRef;

/** A basic message channel: its handler gets decoded messages and its reply is encoded back. */
public final class MessageChannelApi {
  private final MessengerRef messenger;
  private final String name;
  private final MessageCodec codec;
  private final MessengerRef.TaskQueue taskQueue;

  public MessageChannelApi(MessengerRef messenger, String name, MessageCodec codec, MessengerRef.TaskQueue taskQueue) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
    this.taskQueue = taskQueue;
  }

  /** Registers the handler with the messenger; null unregisters. */
  public void setMessageHandler(final Handler handler) {
    // Null passes through so the messenger drops the channel's handler; otherwise each message is
    // decoded, handled, and its reply encoded with the same codec.
    messenger.setMessageHandler(name, handler == null ? null
        : message -> codec.encodeMessage(handler.onMessage(codec.decodeMessage(message))), taskQueue);
  }

  public interface Handler {
    Object onMessage(Object message);
  }
}
