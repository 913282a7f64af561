/*
 * Callback that receives the selected FragmentMenu together with its View and returns a boolean.
 */
package jp.prisalio.sakurapocket.fragment.event;

import android.view.View;

import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public interface OptionsItemListener {
    boolean onFragmentMenuItemSelected(FragmentMenu menu, View v);
}
