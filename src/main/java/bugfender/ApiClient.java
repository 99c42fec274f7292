package bugfender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts JSON to the API server, the app key in a header. */
public final class ApiClient {
  private final Endpoint endpoint;

  public ApiClient(Endpoint endpoint) {
    this.endpoint = endpoint;
  }

  /** Returns the answer's body; an answer other than 2xx is an IOException. */
  public String post(String path, String json) throws IOException {
    // The path resolves against the endpoint URL, so a relative path replaces its last segment
    // unless that URL ends in a slash.
    final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.url, path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("X-App-Key", endpoint.appKey);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    final int code = connection.getResponseCode();
    // Integer division keeps the status class: 204 / 100 = 2 passes, 301 / 100 = 3 throws.
    if (code / 100 != 2) {
      throw new IOException("HTTP " + code + " for " + path);
    }
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
