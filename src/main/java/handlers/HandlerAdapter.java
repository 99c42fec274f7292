package handlers;

import bugfender.TypedHandler;

/** A holder of a kind and, optionally, a handler, built by init. */
public final class HandlerAdapter {
  public final int kind;
  public final TypedHandler handler;

  public HandlerAdapter(int kind) {
    // This form leaves the handler null.
    this(kind, null);
  }

  public HandlerAdapter(int kind, TypedHandler handler) {
    this.kind = kind;
    this.handler = handler;
  }
}
