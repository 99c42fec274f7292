/*
 * Tests BugfenderHelper.buildRemoteMessage, which turns a nested map into a RemoteMessage backed
 * by a Bundle, and toMap, which reads a RemoteMessage back into a map. The tests cover required
 * fields, the notification keys under gcm.n., numeric values stored as strings, and the logged
 * warning when such a value does not parse.
 */
package bugfender;

import static bugfender.BugfenderHelper.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import messaging.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageTest {

  /**
   * Pairs alternating arguments as key then value. An odd count runs past the array end, and
   * HashMap accepts null values.
   */
  private static Map<String, Object> map(Object... keysAndValues) {
    final Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void buildRemoteMessageThenToMap() {
    // The fields sit under a "message" key; the data map holds a plain entry and one whose key
    // starts with "google.".
    final RemoteMessage message = buildRemoteMessage(map("message", map("to", "topic-a",
        "messageId", "m1", "collapseKey", "k1", "messageType", "chat", "ttl", 60,
        "data", map("a", "1", "google.to", "x"))));
    // ttl 60 given as an int is stored in the bundle as the string "60" under google.ttl, and data
    // entries are stored under their own keys.
    assertEquals("60", message.bundle.getString("google.ttl"));
    assertEquals("1", message.bundle.getString("a"));
    // Reading back returns ttl as the int 60 and adds sentTime 0L although none was given. The
    // google.to data entry does not come back in data.
    assertEquals(map("to", "topic-a", "messageId", "m1", "collapseKey", "k1", "messageType", "chat",
        "ttl", 60, "sentTime", 0L, "data", map("a", "1")), toMap(message));
  }

  @Test
  public void buildRemoteMessageNeedsMessageAndTo() {
    // A missing "message" map or a missing "to" throws NullPointerException.
    assertThrows(NullPointerException.class, () -> buildRemoteMessage(map()));
    assertThrows(NullPointerException.class, () -> buildRemoteMessage(map("message", map())));
    // An empty "to" is rejected with IllegalArgumentException, whose message appends the value
    // after "Invalid to: ".
    assertEquals("Invalid to: ", assertThrows(IllegalArgumentException.class,
        () -> buildRemoteMessage(map("message", map("to", "")))).getMessage());
  }

  @Test
  public void toMapReadsTheNotification() {
    // The bundle is filled directly, with the keys toMap reads for a notification.
    final Bundle bundle = new Bundle();
    bundle.putString("gcm.n.title", "Hi");
    bundle.putString("gcm.n.title_loc_args", "[\"x\",\"y\"]");
    bundle.putString("gcm.n.body", "Body");
    bundle.putString("gcm.n.android_channel_id", "news");
    bundle.putString("gcm.n.image", "https://example.com/a.png");
    bundle.putString("gcm.n.link", "app://open");
    bundle.putString("gcm.n.notification_count", "3");
    bundle.putString("gcm.n.visibility", "1");
    bundle.putInt("google.ttl", 5);
    bundle.putLong("google.sent_time", 99L);
    final Map<String, Object> map = toMap(new RemoteMessage(bundle));
    // title_loc_args is parsed from a JSON array string into a list. Channel, image, link, count
    // and visibility are nested under "android", and count and visibility are parsed from strings
    // into ints.
    assertEquals(map("title", "Hi", "titleLocArgs", Arrays.asList("x", "y"), "body", "Body",
        "android", map("channelId", "news", "imageUrl", "https://example.com/a.png", "link", "app://open",
            "count", 3, "visibility", 1)), map.get("notification"));
    // None of the gcm.n. or google. keys appear as data, so data is empty.
    assertEquals(Collections.emptyMap(), map.get("data"));
    // An int ttl and a long sent_time are read with their own types.
    assertEquals(5, map.get("ttl"));
    assertEquals(99L, map.get("sentTime"));
  }

  @Test
  public void toMapReadsNumericStringsAndWarnsOnOthers() {
    // Here ttl and sent_time are strings, so toMap has to parse them.
    final Bundle bundle = new Bundle();
    bundle.putString("google.ttl", "7");
    bundle.putString("google.sent_time", "123");
    Map<String, Object> map = toMap(new RemoteMessage(bundle));
    assertEquals(7, map.get("ttl"));
    assertEquals(123L, map.get("sentTime"));
    // Without any gcm.n. keys the map has no "notification" entry at all.
    assertFalse(map.containsKey("notification"));

    bundle.putString("google.ttl", "soon");
    map = toMap(new RemoteMessage(bundle));
    // A ttl that does not parse becomes 0, and the value is logged under the FirebaseMessaging
    // tag.
    assertEquals(0, map.get("ttl"));
    assertEquals("Invalid TTL: soon", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
  }
}
