package pcms2.services.shell;

/**
 * A change of a component: type 1 loaded, 2 unloaded, 3 state changed.
 */
public class ShellEvent {
  public final IComponentHandle component;
  public final int type;

  public ShellEvent(IComponentHandle component, int type) {
    this.component = component;
    this.type = type;
  }
}
