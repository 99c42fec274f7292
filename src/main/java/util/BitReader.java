package util;

/** Reads a byte array bit by bit, most significant bit first. */
public final class BitReader {
  private final byte[] data;
  private int position;

  public BitReader(byte[] data) {
    this.data = data;
  }

  public int bitsLeft() {
    return data.length * 8 - position;
  }

  public boolean readBit() {
    // position >> 3 picks the byte, position & 7 the bit from the top: position 10 tests 0x20 of
    // byte 1.
    final boolean bit = (data[position >> 3] & (0x80 >> (position & 7))) != 0;
    position++;
    return bit;
  }

  /** Reads count bits as an unsigned value, the first bit read being the highest. */
  public int readBits(int count) {
    int value = 0;
    for (int i = 0; i < count; i++) {
      // A count above 31 shifts the first bits out of the int.
      value = value << 1 | (readBit() ? 1 : 0);
    }
    return value;
  }

  public void skipBit() {
    position++;
  }

  public void skipBits(int count) {
    // Only moves the position; a later read past the end throws, and bitsLeft goes negative.
    position += count;
  }
}
