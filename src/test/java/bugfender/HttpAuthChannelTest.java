/*
 * Checks the pigeon channel wiring for HttpAuthHandler. setUpHttpAuthHandler registers three
 * channels on an EngineMessenger, and messages encoded with the factory's codec reach a recording
 * handler. Passing a null config removes the channels again. Without a factory, the default codec
 * is used and failures come back as error replies instead of exceptions.
 */
package bugfender;

import static bugfender.BugfenderHelper.*;
import static org.junit.Assert.*;

import android.webkit.HttpAuthHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pigeon.AuthHandlerFactory;
import pigeon.DefaultCodec;
import plugin.MessageCodec;
import stubs.EngineMessenger;
import webview.HttpAuthConfig;

@RunWith(RobolectricTestRunner.class)
public class HttpAuthChannelTest {
  private static final String CHANNEL = "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.";
  private final EngineMessenger messenger = new EngineMessenger();

  /** The handler that a WebView hands over, recording what it is told. */
  static class RecordingHandler extends HttpAuthHandler {
    /**
     * Records cancel and proceed calls in the order they arrive, so the assertion after the sends
     * can check both content and sequence.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public boolean useHttpAuthUsernamePassword() {
      // A fixed true, so the reply to useHttpAuthUsernamePassword is predictable.
      return true;
    }

    @Override
    public void cancel() {
      calls.add("cancel");
    }

    @Override
    public void proceed(String username, String password) {
      calls.add(username + ":" + password);
    }
  }

  /**
   * Encodes the arguments as one list, delivers it on the channel for the method, and decodes the
   * reply. EngineMessenger.send throws NullPointerException if nothing is registered for that
   * channel.
   */
  private Object send(MessageCodec codec, String method, Object... args) {
    return codec.decodeMessage(messenger.send(CHANNEL + method, codec.encodeMessage(Arrays.asList(args))));
  }

  @Test
  public void channelsReachTheHandlerThroughTheFactorysCodec() {
    final AuthHandlerFactory factory = new AuthHandlerFactory();
    final RecordingHandler handler = new RecordingHandler();
    // Registering the handler with the factory under 7 lets messages built with factory.getCodec()
    // carry the handler object itself as their first argument.
    factory.addInstance(7L, handler);
    setUpHttpAuthHandler(messenger, new HttpAuthConfig(factory));
    assertEquals(new HashSet<>(Arrays.asList(CHANNEL + "useHttpAuthUsernamePassword", CHANNEL + "cancel",
        CHANNEL + "proceed")), messenger.handlers.keySet());

    final MessageCodec codec = factory.getCodec();
    // A successful call replies with a one-element list holding the result, which is null for the
    // two void methods.
    assertEquals(Collections.singletonList(null), send(codec, "proceed", handler, "user", "secret"));
    assertEquals(Collections.singletonList(true), send(codec, "useHttpAuthUsernamePassword", handler));
    assertEquals(Collections.singletonList(null), send(codec, "cancel", handler));
    assertEquals(Arrays.asList("user:secret", "cancel"), handler.calls);

    // A null config unregisters all three channels, because EngineMessenger removes a channel when
    // given a null handler.
    setUpHttpAuthHandler(messenger, null);
    assertTrue(messenger.handlers.isEmpty());
  }

  @Test
  public void withoutAFactoryTheDefaultCodecIsUsedAndErrorsAreReplied() {
    setUpHttpAuthHandler(messenger, new HttpAuthConfig(null));
    // The string cannot be cast to a handler. The extra int, long, double, boolean and null-valued
    // map arguments still have to be encoded and decoded by DefaultCodec.
    final List<?> reply = (List<?>) send(new DefaultCodec(1), "cancel", "not a handler", 1, 2L, 0.5, false,
        Collections.singletonMap("k", null));
    // An error reply has three items: the exception's simple class name, its message, and a detail
    // string that contains that message.
    assertEquals(3, reply.size());
    assertEquals("ClassCastException", reply.get(0));
    assertTrue(((String) reply.get(2)).contains((String) reply.get(1)));
    // The messenger is checked for null even when the config is null too.
    assertEquals("binaryMessenger must not be null", assertThrows(NullPointerException.class,
        () -> setUpHttpAuthHandler(null, null)).getMessage());
  }
}
