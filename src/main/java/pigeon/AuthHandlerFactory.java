/*
 * Registers host objects under numeric ids and builds a codec over that registry. When writing, it
 * replaces a registered object with a reference byte and the object's id. When reading, it turns
 * such a reference back into the object. All other values go through DefaultCodec unchanged.
 */
package pigeon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import plugin.MessageCodec;

/** Keeps the host's objects under numeric ids; its codec passes them as references to those ids. */
public class AuthHandlerFactory {
  private static final byte REFERENCE = (byte) 128;
  private final Map<Long, Object> instances = new HashMap<>();

  public void addInstance(long id, Object instance) {
    instances.put(id, instance);
  }

  public MessageCodec getCodec() {
    return new DefaultCodec(1) {
      @Override
      protected void writeValue(DataOutputStream out, Object value) throws IOException {
        for (final Map.Entry<Long, Object> entry : instances.entrySet()) {
          // Matched by identity, not equals, with a scan over every registered instance for each
          // value written.
          if (entry.getValue() == value) {
            out.writeByte(REFERENCE);
            out.writeLong(entry.getKey());
            return;
          }
        }
        super.writeValue(out, value);
      }

      @Override
      protected Object readValueOfType(byte type, DataInputStream in) throws IOException {
        // An id with no registered instance reads as null.
        return type == REFERENCE ? instances.get(in.readLong()) : super.readValueOfType(type, in);
      }
    };
  }
}
