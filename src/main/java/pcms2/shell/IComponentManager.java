package pcms2.shell;

import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;

/**
 * Functional specification of Component Manager.
 *
 * The Component Manager is a part of PCMS 2.0 Framework. It manages
 * executive contexts of PCMS2.0 components.
 *
 * The component manager is responsible for holding executive context, that
 * contains Component Implementation Object and all information about
 * it's configuration, especially - services it requires.
 *
 * The component is started, when it is started-up by calling
 * startComponent method. Then, component's state becomes Starting and
 * framework starts to look for components required services, and if these
 * are all found, binds thems to it's context.
 *
 * After the component is started (it's state is Started), it can be
 * shut down by it's Component Manager, thus it's state becomes Stopping.
 * Afterwards component's implementation object and it's execution context are
 * released and component returns into stopped state, in which it's
 * initialization can be made again (starting it).
 *
 * If some of component required services becomes unavailable, component
 * manager restarts the component, thus releasing it's services, shut down
 * it, and then restart it again.
 */
public interface IComponentManager {

  /** Starts component by calling startComponent method of it's root object. */
  void startupComponent(String component_name);

  /** Restarts component by calling its corresponding methods of it's root object. */
  void restartComponent(String component_name);

  /** Stops component. */
  void shutdownComponent(String component_name);

  /**
   * Starts component by calling startComponent method of it's root object.
   * startComponent usualy returns immediatelly, so call to this method does
   * not ensures, that this component is started when returning. To assure,
   * that component is started, subscribe for service initialization.
   *
   * This method is only used for internal purposes from notifications.
   */
  void startupComponentNow(String component_name);

  /** Returns component state. */
  int getComponentState(String component_name);

  /**
   * Returns component's context.
   * @return <code>null</code> when component is not started.
   */
  ComponentContext getComponentContext(String component_name);

  /**
   * Returns component's implementation object.
   * @return <code>null</code> when component is not started.
   */
  ComponentObject getComponentInstance(String component_name);

  /**
   * Returns this component's incarnation number.
   * Increases on successful startup.
   * @return <code>0</code> when component is not started.
   */
  int getComponentIncarnation(String component_name);

}
