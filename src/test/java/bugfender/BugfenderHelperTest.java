/*
 * Robolectric checks of BugfenderHelper's static helpers and of its decode method: span
 * replacement, scrollbar offsets, waiting on finished futures, typed Bundle reads, feature
 * support, main-process detection and bit-level parsing. Bit patterns are written as strings of 0
 * and 1 and packed by bits(). bitsLeftAfter reports how many bits a parser left unread, which pins
 * how far each parser advances.
 */
package bugfender;

import static bugfender.BugfenderHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import decoder.MetadataInputBuffer;
import futures.ListenableFuture;
import layout.ItemLayoutParams;
import layout.ScrollState;
import layout.ScrollStateInfo;
import metadata.Metadata;
import orientation.OrientationHelper;
import util.BitReader;

@RunWith(RobolectricTestRunner.class)
public class BugfenderHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void replaceSpanReplacesOnlyTheSameClassRangeAndFlags() {
    final SpannableStringBuilder text = new SpannableStringBuilder("hello world");
    final Object otherRange = new StyleSpan(1);
    final Object otherFlags = new StyleSpan(1);
    final Object otherClass = new UnderlineSpan();
    text.setSpan(new StyleSpan(1), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(otherRange, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(otherFlags, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    text.setSpan(otherClass, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    final Object replacement = new StyleSpan(2);
    // Only the span that matches the class, start, end and flags is replaced; the shorter range,
    // the inclusive flags and the other class all stay.
    replaceSpan(text, replacement, 0, 5);
    // Compared as sets, so the order that getSpans returns does not matter.
    assertEquals(new HashSet<>(Arrays.asList(otherRange, otherFlags, otherClass, replacement)),
        new HashSet<>(Arrays.asList(text.getSpans(0, 11, Object.class))));
  }

  /**
   * Each view carries its adapter position in ItemLayoutParams, which the offset helpers read.
   */
  private View item(int adapterPosition) {
    final View view = new View(context);
    final ItemLayoutParams params = new ItemLayoutParams(10, 10);
    params.adapterPosition = adapterPosition;
    view.setLayoutParams(params);
    return view;
  }

  @Test
  public void scrollbarOffsetsForBothFlags() {
    final View start = item(3);
    final View end = item(6);
    // The start view spans 100 to 200 and the end view 400 to 500, in a total space of 300.
    final OrientationHelper orientation = new OrientationHelper() {
      public int getDecoratedStart(View view) { return view == start ? 100 : 400; }
      public int getDecoratedEnd(View view) { return view == start ? 200 : 500; }
      public int getTotalSpace() { return 300; }
    };
    final ScrollState state = () -> 50;
    final ScrollStateInfo info = () -> 4;
    // With the flag false the results are 4 and 50; with it true they are 300 and 5000, written
    // below as 400 / 4 * 50.
    assertEquals(4, calculateStartOffset(state, orientation, start, end, info, false));
    assertEquals(300, calculateStartOffset(state, orientation, start, end, info, true));
    assertEquals(50, calculateEndOffset(state, orientation, start, end, info, false));
    assertEquals(400 / 4 * 50, calculateEndOffset(state, orientation, start, end, info, true));
    // Zero laid-out children give an end offset of 0.
    assertEquals(0, calculateEndOffset(state, orientation, start, end, () -> 0, true));
    // A missing end view gives a start offset of 0.
    assertEquals(0, calculateStartOffset(state, orientation, start, null, info, false));
  }

  /**
   * A FutureTask whose get throws InterruptedException the given number of times before delegating
   * to FutureTask.get.
   */
  static class Task extends FutureTask<String> implements ListenableFuture<String> {
    int interrupts;

    Task(int interrupts, Callable<String> work) {
      super(work);
      this.interrupts = interrupts;
    }

    @Override
    public String get() throws InterruptedException, ExecutionException {
      // Post-decrement: with 2, the first two calls see 2 and 1 and throw, and the third sees 0
      // and returns.
      if (interrupts-- > 0) {
        throw new InterruptedException();
      }
      return super.get();
    }
  }

  @Test
  public void awaitDoneNeedsADoneFutureAndRetriesInterrupts() throws Exception {
    final Task pending = new Task(0, () -> "done");
    // An unfinished future is rejected at once, with its toString in the message, instead of
    // blocking.
    assertEquals("Future was expected to be done: " + pending,
        assertThrows(IllegalStateException.class, () -> awaitDone(pending)).getMessage());

    final Task interrupted = new Task(2, () -> "done");
    interrupted.run();
    // Both interrupts are absorbed and the wait completes; the interrupt status is then set again,
    // and Thread.interrupted both checks it and clears it so later tests start clean.
    awaitDone(interrupted);
    assertTrue(Thread.interrupted());

    final Task failing = new Task(1, () -> { throw new IllegalStateException(); });
    failing.run();
    // A failed task still ends in ExecutionException after one retried interrupt, and the
    // interrupt flag is set again.
    assertThrows(ExecutionException.class, () -> awaitDone(failing));
    assertTrue(Thread.interrupted());
  }

  @Test
  public void getParcelableIconReturnsOnlyIcons() {
    final Bundle bundle = new Bundle();
    final Icon icon = Icon.createWithResource("app", 1);
    bundle.putParcelable("icon", icon);
    bundle.putParcelable("intent", new Intent("x"));
    assertSame(icon, getParcelableIcon("icon", bundle));
    // A parcelable of another class reads as null rather than throwing.
    assertNull(getParcelableIcon("intent", bundle));
  }

  @Test
  public void isFeatureSupportedFollowsTheFrameworkApiLevel() {
    // Holds because the SDK level here is at least 23, the feature's level.
    assertTrue(isFeatureSupported("VISUAL_STATE_CALLBACK"));
    final int sdk = Build.VERSION.SDK_INT;
    // Dropping SDK_INT to 22, one below the feature's level, turns the answer false; the finally
    // restores the level for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
    try {
      assertFalse(isFeatureSupported("VISUAL_STATE_CALLBACK"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // An unregistered name is a RuntimeException whose message names it.
    assertEquals("Unknown feature NOPE",
        assertThrows(RuntimeException.class, () -> isFeatureSupported("NOPE")).getMessage());
  }

  @Test
  public void isMainProcessOnlyForTheAppsOwnProcess() {
    // With Robolectric's default process list the app counts as its main process.
    assertTrue(isMainProcess(context));
    final ShadowActivityManager manager = shadowOf((ActivityManager) context.getSystemService("activity"));
    // The same pid under a ":remote" process name is not the main process.
    manager.setProcesses(Collections.singletonList(
        new RunningAppProcessInfo(context.getPackageName() + ":remote", Process.myPid(), null)));
    assertFalse(isMainProcess(context));
    // An empty process list also gives false, and a warning is logged under the Bugfender tag.
    manager.setProcesses(Collections.emptyList());
    assertFalse(isMainProcess(context));
    assertEquals("WARNING: Bugfender SDK couldn't be initialized.",
        ShadowLog.getLogsForTag("Bugfender").get(0).msg);
  }

  /** A reader over the given bits; spaces are ignored and the last byte is padded with zeros. */
  private static BitReader bits(String pattern) {
    final String bits = pattern.replace(" ", "");
    // Rounds up to whole bytes: 11 bits need (11 + 7) / 8 = 2 bytes.
    final byte[] bytes = new byte[(bits.length() + 7) / 8];
    for (int i = 0; i < bits.length(); i++) {
      if (bits.charAt(i) == '1') {
        // Bit i goes into byte i / 8, most significant bit first, which is the order BitReader
        // reads.
        bytes[i / 8] |= 0x80 >> (i % 8);
      }
    }
    return new BitReader(bytes);
  }

  private static int bitsLeftAfter(Consumer<BitReader> read, String pattern) {
    final BitReader reader = bits(pattern);
    read.accept(reader);
    return reader.bitsLeft();
  }

  @Test
  public void skipHeaderSkipsTheOptionalFields() {
    // Both patterns are 24 bits long; changing the two bits after the first 11 from 10 to 01
    // raises the bits consumed from 18 (6 left) to 19 (5 left).
    assertEquals(6, bitsLeftAfter(BugfenderHelper::skipHeader, "111 11111111 10 11111 000000"));
    assertEquals(5, bitsLeftAfter(BugfenderHelper::skipHeader, "111 11111111 01 111111 00000"));
  }

  @Test
  public void readBlockDataConsumesEachType() {
    // Type 00 consumes 6 bits after its 2-bit type, 8 in all, leaving 8 of the 16 bits.
    assertEquals(8, bitsLeftAfter(BugfenderHelper::readBlockData, "00 111111 11111111"));
    // Count 2 (stored as 1), then 2 * 7 bits.
    assertEquals(3, bitsLeftAfter(BugfenderHelper::readBlockData, "01 00001 1111111 1111111 000"));
    // Narrow fields: an entry with angle 2 * 5 = 10 whose last bit consumes the second entry.
    assertEquals(6, bitsLeftAfter(BugfenderHelper::readBlockData, "10 00001 0 0 11 00001 1 000010 1 1 1 000000"));
    // Wide fields: a skipped entry, then one with angle 180.
    assertEquals(4, bitsLeftAfter(BugfenderHelper::readBlockData, "10 00001 1 1 1111111 0 00 10110100 0 0000"));
  }

  @Test
  public void readVarIntReadsUpToThreeFields() {
    // A 5-bit field below 31 is the answer itself: 01010 gives 10. A field of all ones adds its
    // maximum and reads the next field: 31 + 10 = 41, and 31 + 255 + 7 = 293.
    assertEquals(10, readVarInt(bits("01010 000"), 5, 8, 16));
    assertEquals(41, readVarInt(bits("11111 00001010 000"), 5, 8, 16));
    assertEquals(293, readVarInt(bits("11111 11111111 0000000000000111 000"), 5, 8, 16));
    // An empty reader, or one that runs out inside a following field, gives -1.
    assertEquals(-1, readVarInt(bits(""), 5, 8, 16));
    assertEquals(-1, readVarInt(bits("11111 111"), 5, 8, 16));
    assertEquals(-1, readVarInt(bits("11111 11111111 000"), 5, 8, 16));
    // Widths are checked before any bit matters: a single 0 bit would decode to 0, yet a 32-bit
    // width throws IllegalArgumentException and three 31-bit widths throw ArithmeticException.
    assertThrows(IllegalArgumentException.class, () -> readVarInt(bits("0"), 5, 8, 32));
    assertThrows(ArithmeticException.class, () -> readVarInt(bits("0"), 31, 31, 31));
  }

  @Test
  public void zigZagDecoding() {
    // An even n decodes to n / 2 and an odd n to -(n + 1) / 2, so 5 gives -3.
    assertEquals(Arrays.asList(0, -1, 1, -3),
        Arrays.asList(decodeZigZag(0), decodeZigZag(1), decodeZigZag(2), decodeZigZag(5)));
    // -1L, with every bit set, decodes to Long.MIN_VALUE, and -2L to Long.MAX_VALUE.
    assertEquals(Long.MIN_VALUE, decodeZigZagLong(-1L));
    assertEquals(Long.MAX_VALUE, decodeZigZagLong(-2L));
  }

  @Test
  public void decodeNeedsAHeapBufferAtPositionZero() {
    // decodeBuffer just returns the buffer's first byte, so what is exercised is decode's own
    // checks on the buffer.
    final BugfenderHelper decoder = new BugfenderHelper() {
      public Metadata decodeBuffer(MetadataInputBuffer inputBuffer, ByteBuffer buffer) { return new Metadata(buffer.get(0)); }
      public String decodeUtf8(byte[] bytes, int index, int size) { return null; }
      public int encodeUtf8(String text, byte[] bytes, int offset, int length) { return 0; }
      public void applyState(boolean enabled) {}
    };
    final MetadataInputBuffer input = new MetadataInputBuffer();
    input.data = ByteBuffer.wrap(new byte[] {7, 8});
    // A heap buffer at position 0 is passed through to decodeBuffer.
    assertEquals(Collections.singletonList((byte) 7), decoder.decode(input).entries);
    input.data.position(1);
    // A buffer whose position is not 0 is rejected.
    assertThrows(IllegalArgumentException.class, () -> decoder.decode(input));
    input.data = ByteBuffer.allocateDirect(2);
    // A direct buffer has no backing array and is rejected.
    assertThrows(IllegalArgumentException.class, () -> decoder.decode(input));
  }
}
