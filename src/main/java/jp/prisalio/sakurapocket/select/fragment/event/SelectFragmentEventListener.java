/*
 * Receives selection-fragment events; each implementation returns a boolean for the event it was
 * given.
 */
package jp.prisalio.sakurapocket.select.fragment.event;

public interface SelectFragmentEventListener {
    boolean onFragmentEvent(SelectFragmentEvent event);
}
