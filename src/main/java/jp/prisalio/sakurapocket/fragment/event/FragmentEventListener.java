/*
 * Single-method callback that receives a FragmentEvent and answers with a boolean.
 */
package jp.prisalio.sakurapocket.fragment.event;

public interface FragmentEventListener {
    boolean onFragmentEvent(FragmentEvent event);
}
