/*
 * Single-method callback interface for a back-press notification with no arguments.
 */
package jp.prisalio.sakurapocket.fragment.event;

public interface OnBackPressedListener {

    public void onBackPressed();
}
