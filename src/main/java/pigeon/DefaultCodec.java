/*
 * Encodes a tree of values into a byte array and back: each value is a type byte followed by its
 * payload in DataOutputStream's big-endian form. Lists and maps put an int count before their
 * elements. encodeMessage and decodeMessage wrap the recursive writeValue and readValue, and turn
 * IO failures into unchecked exceptions.
 */
package pigeon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard codec: null, booleans, ints, longs, doubles, strings, lists and maps, each written
 * as a type byte and its value. Subclasses add types through writeValue and readValueOfType.
 */
public class DefaultCodec implements plugin.MessageCodec {
  private final int initialSize;

  /** initialSize: the starting size of the buffer that a message is written into. */
  public DefaultCodec(int initialSize) {
    this.initialSize = initialSize;
  }

  @Override
  public byte[] encodeMessage(Object message) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream(initialSize);
    try {
      writeValue(new DataOutputStream(bytes), message);
    } catch (IOException ex) {
      // Rethrown unchecked so that encodeMessage needs no throws clause.
      throw new UncheckedIOException(ex);
    }
    return bytes.toByteArray();
  }

  @Override
  public Object decodeMessage(byte[] message) {
    try {
      return readValue(new DataInputStream(new ByteArrayInputStream(message)));
    } catch (IOException ex) {
      // Input that ends early surfaces as an EOFException from DataInputStream and is reported as
      // corrupted.
      throw new IllegalArgumentException("Message corrupted", ex);
    }
  }

  protected void writeValue(DataOutputStream out, Object value) throws IOException {
    if (value == null || value instanceof Boolean) {
      // null is 0, true 1 and false 2, with no payload.
      out.writeByte(value == null ? 0 : (Boolean) value ? 1 : 2);
    } else if (value instanceof Integer) {
      out.writeByte(3);
      out.writeInt((Integer) value);
    } else if (value instanceof Long) {
      out.writeByte(4);
      out.writeLong((Long) value);
    } else if (value instanceof Double) {
      out.writeByte(5);
      out.writeDouble((Double) value);
    } else if (value instanceof String) {
      // The length is the UTF-8 byte count, not the char count: "é" writes 6, then the int 2, then
      // two bytes.
      final byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
      out.writeByte(6);
      out.writeInt(utf8.length);
      out.write(utf8);
    } else if (value instanceof List) {
      out.writeByte(7);
      out.writeInt(((List<?>) value).size());
      // Elements are written recursively, so nested lists and maps work; one unsupported element
      // anywhere aborts the whole message.
      for (final Object item : (List<?>) value) {
        writeValue(out, item);
      }
    } else if (value instanceof Map) {
      out.writeByte(8);
      out.writeInt(((Map<?, ?>) value).size());
      // Each key is followed by its value, in the map's iteration order.
      for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        writeValue(out, entry.getKey());
        writeValue(out, entry.getValue());
      }
    } else {
      throw new IllegalArgumentException("Unsupported value: " + value);
    }
  }

  protected Object readValue(DataInputStream in) throws IOException {
    // Subclasses override readValueOfType instead of this method, so the type byte is read in one
    // place.
    return readValueOfType(in.readByte(), in);
  }

  protected Object readValueOfType(byte type, DataInputStream in) throws IOException {
    switch (type) {
      case 0: return null;
      case 1: return true;
      case 2: return false;
      case 3: return in.readInt();
      case 4: return in.readLong();
      case 5: return in.readDouble();
      case 6:
        // A negative length makes the allocation throw NegativeArraySizeException.
        final byte[] utf8 = new byte[in.readInt()];
        in.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
      case 7:
        final List<Object> list = new ArrayList<>();
        // A count of zero or less gives an empty list.
        for (int size = in.readInt(); size > 0; size--) {
          list.add(readValue(in));
        }
        return list;
      case 8:
        // Decoded maps are HashMaps, so the written order is lost; a repeated key keeps its last
        // value.
        final Map<Object, Object> map = new HashMap<>();
        for (int size = in.readInt(); size > 0; size--) {
          map.put(readValue(in), readValue(in));
        }
        return map;
      default:
        // Any type byte not handled here or by a subclass ends decoding.
        throw new IllegalArgumentException("Message corrupted: type " + type);
    }
  }
}
