package wrappers;

/** A holder of a kind, a flag and a target object, built by init. */
public final class Wrapper {
  public final int kind;
  public final boolean flag;
  public Object target;

  public Wrapper(int kind, boolean flag) {
    this.kind = kind;
    this.flag = flag;
  }
}
