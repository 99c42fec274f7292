package bindings;

import bugfender.TypedHandler;

/** A holder of one handler, built by init. */
public final class HandlerBinding {
  /**
   * Final, so a binding keeps the handler it was built with for its whole life.
   */
  public final TypedHandler handler;

  public HandlerBinding(TypedHandler handler) {
    this.handler = handler;
  }
}
