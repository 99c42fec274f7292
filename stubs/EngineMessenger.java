// Stand-in for the host engine's binary messenger (a Flutter engine, which is not rebuilt here):
// it keeps the handler of each channel and delivers a message to it, returning the reply.
package stubs;

import java.util.HashMap;
import java.util.Map;

import plugin.MessengerRef;

public final class EngineMessenger implements MessengerRef {
  public final Map<String, BinaryHandler> handlers = new HashMap<>();

  @Override
  public void setMessageHandler(String channel, BinaryHandler handler, TaskQueue taskQueue) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  public byte[] send(String channel, byte[] message) {
    return handlers.get(channel).onMessage(message);
  }
}
