package bugfender;

/** One run of the app as the server knows it; the id is -1 until the server gives one. */
public final class LogSession {
  /**
   * Not final: sendPending sets it once the server answers.
   */
  public long sessionId = -1L;
  public final String deviceKey;
  public final DeviceInfoProvider device;

  public LogSession(String deviceKey, DeviceInfoProvider device) {
    this.deviceKey = deviceKey;
    this.device = device;
  }
}
