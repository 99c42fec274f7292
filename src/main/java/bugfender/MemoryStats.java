package bugfender;

/** The device memory read during init, in bytes. */
public final class MemoryStats {
  public final int kind;
  /**
   * Not final and filled in after construction; both are zero until set.
   */
  public long availableMemory;
  public long totalMemory;

  public MemoryStats(int kind) {
    this.kind = kind;
  }
}
