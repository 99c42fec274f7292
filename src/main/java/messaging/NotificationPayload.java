/*
 * Reads the notification fields of a push message bundle, each stored as a string under the gcm.n.
 * prefix. The constructor converts the localization argument arrays, the link, and the count,
 * priority and visibility numbers as it reads them. RemoteMessage builds one only when at least
 * one prefixed key exists, and any field whose key is absent stays null.
 */
package messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The notification part of a push message. Localization arguments arrive as JSON arrays, numbers
 * as strings.
 */
public final class NotificationPayload {
  static final String PREFIX = "gcm.n.";
  public final String title, titleLocKey, body, bodyLocKey, channelId, clickAction, color, smallIcon, imageUrl;
  public final String sound, ticker, tag;
  public final String[] titleLocArgs, bodyLocArgs;
  public final Uri link;
  public final Integer count, priority, visibility;

  NotificationPayload(Bundle bundle) {
    // Prepends the prefix, so "title" reads the key "gcm.n.title".
    final Function<String, String> get = key -> bundle.getString(PREFIX + key);
    title = get.apply("title");
    titleLocKey = get.apply("title_loc_key");
    titleLocArgs = stringArray(get.apply("title_loc_args"));
    body = get.apply("body");
    bodyLocKey = get.apply("body_loc_key");
    bodyLocArgs = stringArray(get.apply("body_loc_args"));
    channelId = get.apply("android_channel_id");
    clickAction = get.apply("click_action");
    color = get.apply("color");
    smallIcon = get.apply("icon");
    imageUrl = get.apply("image");
    final String linkValue = get.apply("link");
    link = linkValue == null ? null : Uri.parse(linkValue);
    count = integer(get.apply("notification_count"));
    priority = integer(get.apply("notification_priority"));
    sound = get.apply("sound");
    ticker = get.apply("ticker");
    visibility = integer(get.apply("visibility"));
    tag = get.apply("tag");
  }

  private static Integer integer(String value) {
    // "5" gives 5; a string that is not a number throws NumberFormatException out of the
    // constructor.
    return value == null ? null : Integer.valueOf(value);
  }

  /**
   * Malformed JSON gives null rather than an exception; a two-element array gives a String[] of
   * length 2.
   */
  private static String[] stringArray(String json) {
    if (json == null) {
      return null;
    }
    try {
      final JSONArray array = new JSONArray(json);
      final String[] values = new String[array.length()];
      for (int i = 0; i < values.length; i++) {
        values[i] = array.getString(i);
      }
      return values;
    } catch (JSONException ex) {
      return null;
    }
  }
}
