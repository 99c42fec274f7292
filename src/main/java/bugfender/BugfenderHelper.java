/*
 * Holds the static setup and entry points of a logging SDK, plus unrelated helpers and an abstract
 * decoder base. init builds the storage, API client, device and preference stores into one static
 * client and service, and consumes the one-shot apiUrl and dashboardUrl overrides.
 * reportUserFeedback goes through checkInitialized, so it does nothing useful until init has set
 * client. The other static helpers stand alone: log-batch JSON, span replacement, scrollbar offset
 * math, future completion, push-message conversion to and from maps, web view feature and
 * HTTP-auth channel setup, and bit-level stream parsing built on readVarInt. Subclasses supply
 * decodeBuffer, the UTF-8 codec and applyState, and decode checks the buffer before delegating.
 */
package bugfender;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bindings.HandlerBinding;
import checks.Preconditions;
import collection.ArrayMap;
import compat.IconBundleApi34;
import containers.Container;
import decoder.MetadataInputBuffer;
import futures.ListenableFuture;
import handlers.HandlerAdapter;
import layout.ItemLayoutParams;
import layout.ScrollState;
import layout.ScrollStateInfo;
import math.BitOps;
import messaging.MessageChannelApi;
import messaging.NotificationPayload;
import messaging.RemoteMessage;
import metadata.Metadata;
import orientation.OrientationHelper;
import pigeon.AuthHandlerFactory;
import pigeon.DefaultCodec;
import plugin.MessageCodec;
import plugin.MessengerRef;
import serialization.SessionJsonEncoder;
import storage.PreferencesStore;
import util.BitChecks;
import util.BitReader;
import webfeatures.ApiFeature;
import webfeatures.ConditionalFeature;
import webfeatures.FeatureEntry;
import webfeatures.WebViewFeatures;
import webview.HttpAuthConfig;
import webview.HttpAuthWrapper;
import wrappers.Wrapper;

public abstract class BugfenderHelper {
  /**
   * Set only at the end of a successful init in the main process; once non-null, later init calls
   * return without doing anything.
   */
  public static BugfenderService instance;
   /**
    * The client that init builds; checkInitialized treats null here as "not initialized".
    */
   public static BugfenderClient client;
   /**
    * Copied from the init argument; gates the debug line written after a feedback report.
    */
   public static boolean loggingEnabled;
   /**
    * Makes the "not initialized" warning appear at most once for as long as this class stays
    * loaded.
    */
   public static boolean warningShown;
   public static boolean featureEnabled;
   /**
    * Optional API base URL override; init reads it once and then sets it back to null, so a new
    * value must be set before each init that should use it.
    */
   public static String apiUrl;
   /**
    * Optional dashboard base URL override, read and cleared by init in the same way as apiUrl.
    */
   public static String dashboardUrl;
   /**
    * Passed unchanged to the client constructor during init.
    */
   public static String extraOption;
   public static Boolean featureState;


   /**
    * Returns a JSON string with "session_id" and a "logs" array, one object per entry under short
    * keys, or null if any put throws JSONException; a null list throws NullPointerException before
    * any JSON is built. Each log object gets its own session object from SessionJsonEncoder, so a
    * batch of N entries encodes the session N times.
    */
   public static String serializeLogs(LogSession session, List<LogEntry> logs) {
     try {
       Objects.requireNonNull(logs, "logs == null");

       final JSONObject root = new JSONObject();
       root.put("session_id", session.sessionId);

       final JSONArray list = new JSONArray();

       for (LogEntry e : logs) {
         final JSONObject log = new JSONObject();
         log.put("l", e.line);
         log.put("ll", e.level);
         log.put("at", e.appType);
         log.put("x", TimestampFormat.get().format(e.date));
         log.put("tg", e.tag);
         log.put("m", e.methodName);
         log.put("f", e.fileName);
         log.put("t", e.text);
         log.put("thn", e.threadName);
         log.put("th", e.threadId);
         log.put("session", new JSONObject(SessionJsonEncoder.encode(session, Boolean.FALSE)));

         list.put(log);
       }
       root.put("logs", list);

       return root.toString();
     } catch (JSONException ex) {
       Log.e("Bugfender", String.valueOf(ex.getMessage()), ex);
       return null;
     }
   }

  /**
   * Before adding the span, removes spans of the same class that cover exactly start..end with
   * SPAN_EXCLUSIVE_EXCLUSIVE flags, so calling this repeatedly on one range does not stack
   * duplicates; spans with other flags or other ranges stay in place.
   */
  public static void replaceSpan(SpannableStringBuilder builder, Object span, int start, int end) {
    for (final Object existing : builder.getSpans(start, end, span.getClass())) {
      if (builder.getSpanStart(existing) == start
          && builder.getSpanEnd(existing) == end
          && builder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
        builder.removeSpan(existing);
      }
    }
    builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
  /**
   * Returns 0 when the layout has no children, the state has no items, or either edge view is
   * null; otherwise the non-smooth path returns the number of items from startView to endView, both
   * included.
   */
  public static int calculateStartOffset(ScrollState state, OrientationHelper orientation, final View startView, final View endView, ScrollStateInfo info, boolean smoothScrollbar) {
        if (info.getChildCount() != 0 && state.getItemCount() != 0 && startView != null && endView != null) {
            if (!smoothScrollbar) {
                final ItemLayoutParams layoutParams = (ItemLayoutParams) startView.getLayoutParams();
                // abs makes the order of the two views irrelevant: adapter positions 3 and 7, or 7
                // and 3, both give 5.
                return Math.abs(layoutParams.adapterPosition - ((ItemLayoutParams) endView.getLayoutParams()).adapterPosition) + 1;
            }
            // In the smooth branch the result is the decorated distance between the two views, capped
            // at the total space; for example, a distance of 1200 with 1000 of space gives 1000.
            final int distance = orientation.getDecoratedEnd(endView) - orientation.getDecoratedStart(startView);
            return Math.min(orientation.getTotalSpace(), distance);
        }
        return 0;
    }
  /**
   * Returns 0 under the same empty conditions as calculateStartOffset; otherwise the non-smooth path
   * returns the item count, and the smooth path the decorated distance between the two views spread
   * over the items they span, times the item count.
   */
  public static int calculateEndOffset(ScrollState state, OrientationHelper orientation, final View startView, final View endView, ScrollStateInfo info, boolean smoothScrollbar) {
        if (info.getChildCount() != 0 && state.getItemCount() != 0 && startView != null && endView != null) {
            if (smoothScrollbar) {
                final int end = orientation.getDecoratedEnd(endView);
                final int start = orientation.getDecoratedStart(startView);
                final ItemLayoutParams layoutParams = (ItemLayoutParams) startView.getLayoutParams();
                final int items = Math.abs(layoutParams.adapterPosition - ((ItemLayoutParams) endView.getLayoutParams()).adapterPosition) + 1;
                // The float division runs before the multiply so the per-item size keeps its
                // fraction; for example, a distance of 500 over 5 spanned items with 20 items in
                // total gives 100 * 20 = 2000.
                return (int) ((float) (end - start) / items * state.getItemCount());
            }
            return state.getItemCount();
        } else {
            return 0;
        }
    }
  /**
   * Reads a future that must already be complete, and throws IllegalStateException if it is not.
   * Interrupts during get are swallowed and the get is retried; the thread's interrupt flag is set
   * again before returning or rethrowing, so callers still see the interrupt.
   */
  public static void awaitDone(ListenableFuture future) throws ExecutionException {
    if (!future.isDone()) {
        throw new IllegalStateException(String.format("Future was expected to be done: %s", future));
    }
    boolean interrupted = false;
    while (true) {
        try {
            future.get();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        } catch (final InterruptedException ex) {
            interrupted = true;
        } catch (final Throwable t) {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // Rethrows the failure unchanged, so an ExecutionException from get reaches the caller
            // as is.
            throw t;
        }
    }
  }

  /**
   * On API 34 and later the lookup goes to IconBundleApi34; on older releases the stored
   * parcelable is returned only when it is an Icon, otherwise null.
   */
  public static Object getParcelableIcon(String key, Bundle bundle) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return IconBundleApi34.getIcon(key, bundle);
    }
    final Object parcelable = bundle.getParcelable(key);
    return Icon.class.isInstance(parcelable) ? parcelable : null;
  }

  /**
   * Builds a message bundle from a map that must hold "message" and, inside it, "to"; either one
   * missing throws NullPointerException, and an empty "to" throws IllegalArgumentException.
   */
  public static RemoteMessage buildRemoteMessage(Map<String, Object> arguments) {
    Object object = arguments.get("message");
    Objects.requireNonNull(object);
    final Map<String, Object> options = (Map<String, Object>) object;
    object = options.get("to");
    Objects.requireNonNull(object);
    final String senderId = (String) object;
    Bundle data = new Bundle();
    final ArrayMap<String, String> userData = new ArrayMap<>(0);
    if (TextUtils.isEmpty(senderId)) {
      throw new IllegalArgumentException("Invalid to: ".concat(senderId));
    }
    data.putString("google.to", senderId);

    final String messageCollapseKey = (String) options.get("collapseKey");
    final String messageId = (String) options.get("messageId");
    final String messageType = (String) options.get("messageType");
    final Integer ttl = (Integer) options.get("ttl");
    Map<String, String> args = (Map<String, String>) options.get("data");
    if (messageCollapseKey != null) {
      data.putString("collapse_key", messageCollapseKey);
    }
    if (messageType != null) {
      data.putString("message_type", messageType);
    }
    if (messageId != null) {
      data.putString("google.message_id", messageId);
    }
    if (ttl != null) {
      // ttl is stored as a string; toMap accepts either a string or an Integer for it.
      data.putString("google.ttl", String.valueOf(ttl));
    }

    if (args != null) {
      userData.clear();
      userData.putAll(args);
    }

    final Bundle bundle = new Bundle();
    for (final Map.Entry<String, String> entry : userData.entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    // Routing and option keys are added after the user data, so they overwrite any user entry with
    // the same key, for example a user-supplied "collapse_key".
    bundle.putAll(data);

    data.remove("from");

    return new RemoteMessage(bundle);
  }

  /**
   * Synchronized so that concurrent calls build the client and service at most once. It returns
   * without a warning when instance is already set, when the process is not the app's main
   * process, or when a SecurityException is thrown; only a null context or an empty key logs a
   * warning.
   */
  public static synchronized void init(Context context, String appKey, boolean logging) {
    if (context != null && !TextUtils.isEmpty(appKey)) {
      if (instance == null) {
        try {
          context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          if (isMainProcess(context)) {
            loggingEnabled = logging;
            final HandlerAdapter firstAdapter = new HandlerAdapter(4);
            final Container container = new Container(6, false);
            container.content = firstAdapter;
            final TypedHandler firstHandler = new TypedHandler(6);
            final Wrapper handlerWrapper = new Wrapper(9, false);
            handlerWrapper.target = firstHandler;
            final TypedHandler secondHandler = new TypedHandler(3);
            final HandlerAdapter secondAdapter = new HandlerAdapter(6, secondHandler);
            final HandlerBinding firstBinding = new HandlerBinding(new TypedHandler(4));
            final HandlerBinding secondBinding = new HandlerBinding(new TypedHandler(4));
            final LongHolder sharedHolder = new LongHolder(0);
            // The holder is built with 0 and then set to -1 before it is shared between the
            // storage and the client.
            sharedHolder.value = -1L;
            final LogStorage storage = new LogStorage(context, firstHandler, handlerWrapper, firstAdapter, container,
                secondHandler, secondAdapter, firstBinding, secondBinding, sharedHolder);
            final String customApiUrl = apiUrl;
            final Endpoint apiEndpoint;
            try {
              // An empty or null override falls back to the built-in API address; a string that
              // URL cannot parse becomes IllegalArgumentException, which the SecurityException
              // handler does not catch.
              final String url = TextUtils.isEmpty(customApiUrl) ? "https://api.bugfender.com/" : customApiUrl;
              final URL parsedUrl = new URL(url);
              apiEndpoint = new Endpoint(parsedUrl, appKey, false);
            } catch (MalformedURLException ex) {
              throw new IllegalArgumentException("Illegal URL");
            }
            // Cleared only after the URL has been parsed, so a malformed override stays set after
            // the exception.
            apiUrl = null;
            final ApiClient apiClient = new ApiClient(apiEndpoint);
            final DeviceInfoProvider deviceInfo = new DeviceInfoProvider(context, 0);
            final Wrapper memoryWrapper = new Wrapper(6, false);
            final MemoryStats memoryStats = new MemoryStats(0);
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // Memory figures are sampled once here and stored in the stats object that the
            // preferences store wraps; they are not refreshed by this code.
            activityManager.getMemoryInfo(info);
            memoryStats.availableMemory = info.availMem;
            memoryStats.totalMemory = info.totalMem;
            memoryWrapper.target = memoryStats;
            final SharedPreferences sharedPreferences = context.getSharedPreferences("bugfender.preferences", Context.MODE_PRIVATE);
            final PreferencesStore preferencesStore = new PreferencesStore(context, memoryWrapper, sharedPreferences);
            final DeviceKeyStore deviceKeyStore = new DeviceKeyStore();
            deviceKeyStore.preferences = context.getSharedPreferences("bugfender.device.key", Context.MODE_PRIVATE);
            final String customDashboardUrl = dashboardUrl;
            final String dashboard = TextUtils.isEmpty(customDashboardUrl) ? "https://dashboard.bugfender.com" : customDashboardUrl;
            final Endpoint dashboardEndpoint = new Endpoint(appKey, dashboard);
            // Assigns the static client before the service exists; in this short window
            // checkInitialized already returns true.
            final BugfenderClient newClient = client = new BugfenderClient(appKey, storage, sharedHolder, apiClient,
                deviceKeyStore, deviceInfo, preferencesStore, dashboardEndpoint, extraOption);
            dashboardUrl = null;
            // 5 MB
            newClient.setMaxStorageSize(5242880L);
            final String packageName = context.getPackageName();
            // The service gets its own single-thread executor, so work submitted through it runs
            // one task at a time, in order.
            final ExecutorService service = Executors.newSingleThreadExecutor();
            instance = new BugfenderService(packageName, newClient, service);
            return;
          }
        } catch (SecurityException ex) {
          // Initialization is skipped when the required permissions are missing.
        }
      }
      return;
    }
    Log.w("Bugfender",
        "WARNING: The Bugfender sdk is not initialized. The context or application token provided is null.");
  }


  /**
   * Returns null if init has not run. Otherwise it builds a feedback report, turns it into a
   * dashboard "issue" URL, and starts sending pending data right away only when auto sync is
   * enabled.
   */
  public static URL reportUserFeedback(String title, String message) {
    if (checkInitialized()) {
      final BugfenderClient current = client;
      final String report = current.createFeedback(title, message, "user-feedback").toString();
      final URL url = current.dashboardEndpoint.buildUrl("issue", report);
      if (current.syncSettings.isAutoSyncEnabled()) {
        current.sendPending();
      }
      if (loggingEnabled) {
        Log.d("Bugfender",
            "Reported feedback with Title: " + title + " and Message: " + message);
      }
      return url;
    } else {
      return null;
    }
  }

  /**
   * Installs handlers on three message channels: username/password, cancel and proceed. Each gets
   * an HttpAuthWrapper with selector 0, 1 or 2, and all share one codec, taken from the config's
   * factory when there is one or else a DefaultCodec. A null config sets null handlers on all
   * three channels, which clears them.
   */
  public static void setUpHttpAuthHandler(final MessengerRef binaryMessenger, final HttpAuthConfig config) {
    Preconditions.checkNotNull(binaryMessenger, "binaryMessenger");
    MessageCodec codec;
    if (config != null) {
      final AuthHandlerFactory factory = config.factory;
      if (factory != null) {
        codec = factory.getCodec();
      } else {
        codec = new DefaultCodec(1);
      }
    }
    else {
      codec = new DefaultCodec(1);
    }

    final MessageChannelApi usernamePasswordChannel = new MessageChannelApi(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword", codec, null);
    if (config != null) {
      usernamePasswordChannel.setMessageHandler(new HttpAuthWrapper(config, 0));
    }
    else {
      usernamePasswordChannel.setMessageHandler(null);
    }

    final MessageChannelApi cancelChannel = new MessageChannelApi(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel", codec, null);
    if (config != null) {
      cancelChannel.setMessageHandler(new HttpAuthWrapper(config, 1));
    }
    else {
      cancelChannel.setMessageHandler(null);
    }

    final MessageChannelApi proceedChannel = new MessageChannelApi(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed", codec, null);
    if (config != null) {
      proceedChannel.setMessageHandler(new HttpAuthWrapper(config, 2));
    }
    else {
      proceedChannel.setMessageHandler(null);
    }
  }

  /**
   * Used as the guard for public calls; it only checks client, not instance.
   */
  public static boolean checkInitialized() {
    if (client == null) {
      if (!warningShown) {
        warningShown = true;
        Log.w("Bugfender", "WARNING: Bugfender SDK is not initialized. You should call first to the method Bugfender.init()");
      }
      return false;
    }
    return true;
  }

  /**
   * Collects every known API feature whose name matches and returns true if any one of them is
   * supported by the framework or by the WebView. A name that matches no feature throws
   * RuntimeException instead of returning false.
   */
  public static boolean isFeatureSupported(String featureName) {
    final FeatureEntry defaultFeature = WebViewFeatures.DEFAULT_FEATURE;
    final HashSet<ConditionalFeature> matches = new HashSet<>();
    for (final ConditionalFeature feature : Collections.unmodifiableSet(ApiFeature.VALUES)) {
      if (((ApiFeature) feature).name.equals(featureName)) {
        matches.add(feature);
      }
    }
    if (matches.isEmpty()) {
      throw new RuntimeException("Unknown feature ".concat(featureName));
    }
    for (final ConditionalFeature feature : matches) {
      final ApiFeature apiFeature = (ApiFeature) feature;
      if (apiFeature.isSupportedByFramework() || apiFeature.isSupportedByWebView()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds this process's name by matching its pid in the running-process list and compares it with
   * the package name. Secondary processes, which use a different name, get false. A null list or
   * no match also gives false, with a warning.
   */
  public static boolean isMainProcess(Context context) {
    final int myPid = android.os.Process.myPid();
    final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    String processName = null;
    if (runningAppProcesses != null) {
      for (final ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
        if (info.pid == myPid) {
          processName = info.processName;
          break;
        }
      }
    }
    if (processName == null) {
      Log.w("Bugfender", "WARNING: Bugfender SDK couldn't be initialized.");
    }
    return processName != null && context.getPackageName().equals(processName);
  }

  /**
   * Skips a fixed 3 + 8 bits, then reads two presence flags that decide whether 5 and 6 more bits
   * follow. The total is 13 bits with neither flag set and 24 with both.
   */
  public static void skipHeader(final BitReader bitReader) {
    bitReader.skipBits(3);
    bitReader.skipBits(8);
    final boolean hasFirstField = bitReader.readBit();
    final boolean hasSecondField = bitReader.readBit();
    if (hasFirstField) {
      bitReader.skipBits(5);
    }
    if (hasSecondField) {
      bitReader.skipBits(6);
    }
  }

  /**
   * The 2-bit type chooses the layout: 0 skips 6 bits; 1 skips 7 bits per entry; 2 parses entries
   * one by one; 3 consumes only the count. The entry count is readVarInt(5, 8, 16) + 1, which
   * becomes 0 when readVarInt returns -1 for lack of bits, so nothing more is read.
   */
  public static void readBlockData(final BitReader bitReader) {
    final int type = bitReader.readBits(2);
    if (type == 0) {
      bitReader.skipBits(6);
    } else {
      final int count = readVarInt(bitReader, 5, 8, 16) + 1;
      if (type == 1) {
        bitReader.skipBits(count * 7);
      } else if (type == 2) {
        final boolean flag = bitReader.readBit();
        // The flag chooses the field layout: when set, the scale is 1 with 7- and 8-bit fields;
        // when clear, the scale is 5 with 5- and 6-bit fields. For example, a 6-bit value of 36
        // with the flag clear gives an angle of 180.
        final int scale = flag ? 1 : 5;
        final int fieldBits = flag ? 7 : 5;
        final int angleBits = flag ? 8 : 6;
        for (int index = 0; index < count; ++index) {
          int angle;
          if (bitReader.readBit()) {
            bitReader.skipBits(7);
            angle = 0;
          } else {
            if (bitReader.readBits(2) == 3 && bitReader.readBits(fieldBits) * scale != 0) {
              bitReader.skipBit();
            }
            angle = bitReader.readBits(angleBits) * scale;
            // An extra bit is present only when the angle is neither 0 nor 180.
            if (angle != 0 && angle != 180) {
              bitReader.skipBit();
            }
            bitReader.skipBit();
          }
          // When the angle is neither 0 nor 180 and this bit is set, the loop index moves one
          // further, so the next entry in the count is not read.
          if (angle != 0 && angle != 180 && bitReader.readBit()) {
            ++index;
          }
        }
      }
    }
  }

  // Reads a value stored in up to three fields; each next field is read only when the previous one is all ones.
  public static int readVarInt(final BitReader bitReader, final int firstBits, final int secondBits, final int thirdBits) {
    // Each width must be at most 31 bits so that the shifts below stay within int.
    BitChecks.checkArgument(Math.max(Math.max(firstBits, secondBits), thirdBits) <= 31);
    final int firstMax = (1 << firstBits) - 1;
    final int secondMax = (1 << secondBits) - 1;
    BitOps.checkedAdd(BitOps.checkedAdd(firstMax, secondMax), 1 << thirdBits);
    // -1 means the stream ran out before a field could be read.
    if (bitReader.bitsLeft() < firstBits) {
      return -1;
    }
    final int first = bitReader.readBits(firstBits);
    if (first != firstMax) {
      return first;
    }
    if (bitReader.bitsLeft() < secondBits) {
      return -1;
    }
    final int second = bitReader.readBits(secondBits);
    // The final value adds up every field read. With widths 5, 8 and 16, a first field of 31 (all
    // ones) and a second of 10 give 41; a second field of 255 adds the 16-bit third field to 286.
    final int sum = first + second;
    if (second != secondMax) {
      return sum;
    }
    if (bitReader.bitsLeft() < thirdBits) {
      return -1;
    }
    return bitReader.readBits(thirdBits) + sum;
  }

  /**
   * Converts a message back into a map. "data" is always present, as an empty map if there is no
   * payload; "ttl" and "sentTime" default to 0; "notification" is added only when the message has
   * one.
   */
  public static HashMap<String, Object> toMap(final RemoteMessage instance) {
    final HashMap<String, Object> result = new HashMap<String, Object>();
    final HashMap<String, Object> data = new HashMap<String, Object>();
    if (instance.bundle.getString("collapse_key") != null) {
      result.put("collapseKey", instance.bundle.getString("collapse_key"));
    }
    if (instance.bundle.getString("from") != null) {
      result.put("from", instance.bundle.getString("from"));
    }
    if (instance.bundle.getString("google.to") != null) {
      result.put("to", instance.bundle.getString("google.to"));
    }
    if (instance.getMessageId() != null) {
      result.put("messageId", instance.getMessageId());
    }
    if (instance.bundle.getString("message_type") != null) {
      result.put("messageType", instance.bundle.getString("message_type"));
    }
    if (!instance.getData().isEmpty()) {
      for (final Map.Entry<String, String> entry : instance.getData().entrySet()) {
        data.put(entry.getKey(), entry.getValue());
      }
    }
    result.put("data", data);
    final BaseBundle bundle = instance.bundle;
    final Object ttlValue = bundle.get("google.ttl");
    int ttl = 0;
    readTtl: {
      // A ttl stored as an Integer is used directly and a string is parsed; an unparsable string
      // logs a warning and leaves the value at 0, and any other type also gives 0.
      if (!(ttlValue instanceof Integer)) {
        if (!(ttlValue instanceof String)) {
          break readTtl;
        }
        try {
          ttl = Integer.parseInt((String) ttlValue);
          break readTtl;
        } catch (NumberFormatException ex) {
          Log.w("FirebaseMessaging", "Invalid TTL: " + ttlValue);
        }
        break readTtl;
      }
      ttl = (int)ttlValue;
    }
    result.put("ttl", ttl);
    final Object sentTimeValue = bundle.get("google.sent_time");
    long sentTime = 0L;
    readSentTime: {
      // Same rule as ttl, using Long and Long.parseLong for the sent time.
      if (!(sentTimeValue instanceof Long)) {
        if (!(sentTimeValue instanceof String)) {
          break readSentTime;
        }
        try {
          sentTime = Long.parseLong((String) sentTimeValue);
          break readSentTime;
        } catch (NumberFormatException ex) {
          Log.w("FirebaseMessaging", "Invalid sent time: " + sentTimeValue);
        }
        break readSentTime;
      }
      sentTime = (long)sentTimeValue;
    }
    result.put("sentTime", sentTime);
    if (instance.getNotification() != null) {
      final NotificationPayload notification = instance.getNotification();
      final HashMap<String, Object> notificationMap = new HashMap<String, Object>();
      final HashMap<String, Object> androidMap = new HashMap<String, Object>();
      final String title = notification.title;
      if (title != null) {
        notificationMap.put("title", title);
      }
      final String titleLocKey = notification.titleLocKey;
      if (titleLocKey != null) {
        notificationMap.put("titleLocKey", titleLocKey);
      }
      final String[] titleLocArgs = notification.titleLocArgs;
      if (titleLocArgs != null) {
        notificationMap.put("titleLocArgs", Arrays.asList(titleLocArgs));
      }
      final String body = notification.body;
      if (body != null) {
        notificationMap.put("body", body);
      }
      final String bodyLocKey = notification.bodyLocKey;
      if (bodyLocKey != null) {
        notificationMap.put("bodyLocKey", bodyLocKey);
      }
      final String[] bodyLocArgs = notification.bodyLocArgs;
      if (bodyLocArgs != null) {
        notificationMap.put("bodyLocArgs", Arrays.asList(bodyLocArgs));
      }
      final String channelId = notification.channelId;
      if (channelId != null) {
        androidMap.put("channelId", channelId);
      }
      final String clickAction = notification.clickAction;
      if (clickAction != null) {
        androidMap.put("clickAction", clickAction);
      }
      final String color = notification.color;
      if (color != null) {
        androidMap.put("color", color);
      }
      final String smallIcon = notification.smallIcon;
      if (smallIcon != null) {
        androidMap.put("smallIcon", smallIcon);
      }
      final String imageUrl = notification.imageUrl;
      Uri imageUri;
      // The image URL goes through Uri.parse and then toString, so the map gets the parsed Uri's
      // text rather than the raw field.
      if (imageUrl != null) {
        imageUri = Uri.parse(imageUrl);
      } else {
        imageUri = null;
      }
      if (imageUri != null) {
        androidMap.put("imageUrl", imageUri.toString());
      }
      final Uri link = notification.link;
      if (link != null) {
        androidMap.put("link", link.toString());
      }
      final Integer count = notification.count;
      if (count != null) {
        androidMap.put("count", count);
      }
      final Integer priority = notification.priority;
      if (priority != null) {
        androidMap.put("priority", priority);
      }
      final String sound = notification.sound;
      if (sound != null) {
        androidMap.put("sound", sound);
      }
      final String ticker = notification.ticker;
      if (ticker != null) {
        androidMap.put("ticker", ticker);
      }
      final Integer visibility = notification.visibility;
      if (visibility != null) {
        androidMap.put("visibility", visibility);
      }
      final String tag = notification.tag;
      if (tag != null) {
        androidMap.put("tag", tag);
      }
      // Android-specific fields are nested under "android", and this key is present even when all
      // of them are null.
      notificationMap.put("android", androidMap);
      result.put("notification", notificationMap);
    }
    return result;
  }



  // ZigZag decoding of a signed int.
  public static int decodeZigZag(final int n) {
    // The unsigned shift keeps the top bit clear, so an encoded 3 decodes to -2 and 4 decodes to
    // 2.
    return n >>> 1 ^ -(n & 0x1);
  }

  // ZigZag decoding of a signed long.
  public static long decodeZigZagLong(final long n) {
    // Same mapping as decodeZigZag, but for 64-bit values.
    return n >>> 1 ^ -(n & 0x1L);
  }

  public Metadata decode(MetadataInputBuffer inputBuffer) {
    final ByteBuffer buffer = inputBuffer.data;
    // The buffer must start at position 0 and be backed by an array with offset 0, so decodeBuffer
    // can index the backing array directly from the start.
    BitChecks.checkArgument(buffer.position() == 0 && buffer.hasArray() && buffer.arrayOffset() == 0);
    return decodeBuffer(inputBuffer, buffer);
  }

  // No-op by default.
  public void updateState(boolean enabled) {}

  public abstract Metadata decodeBuffer(MetadataInputBuffer inputBuffer, ByteBuffer buffer);

  /**
   * Implementations decode size bytes starting at index and may throw
   * InvalidProtocolBufferException on malformed input.
   */
  public abstract String decodeUtf8(byte[] bytes, int index, int size) throws InvalidProtocolBufferException;

  public abstract int encodeUtf8(String text, byte[] bytes, int offset, int length);

  public abstract void applyState(boolean enabled);

}
