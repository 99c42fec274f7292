package containers;

/** A holder of a kind, a flag and some content, built by init. */
public final class Container {
  public final int kind;
  public final boolean flag;
  /**
   * Not final: null until set after construction.
   */
  public Object content;

  public Container(int kind, boolean flag) {
    this.kind = kind;
    this.flag = flag;
  }
}
