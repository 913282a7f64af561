/*
 * Hosts the settings screens, starting with a SeparatorFragment and turning incoming fragment
 * events into pushes of sub-screens or back-stack pops. Its main job is a passcode flow over
 * PasscodeInputFragment screens. The passcode and passcodeConfirm fields carry state between
 * onPressPasscode and later onInputPasscode calls, so onPressPasscode must run first for passcode
 * to reflect the stored value. Events it does not match fall through to AbstManageFragment.
 */
package jp.prisalio.sakurapocket.fragment.separator;

import android.content.Intent;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.PasscodeInputFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.config.SelectInfoDeletionFragment;
import jp.prisalio.sakurapocket.fragment.config.SelectLandscapeLayoutFragment;
import jp.prisalio.sakurapocket.fragment.config.SelectOnLocalFileTapFragment;
import jp.prisalio.sakurapocket.fragment.config.SelectOnServerFileTapFragment;
import jp.prisalio.sakurapocket.fragment.config.SelectPortraitLayoutFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;

public class SeparatorManageFragment extends AbstManageFragment {
	/**
	 * Holds either the first entry of a new passcode or the passcode that was stored when the flow
	 * began; null means the next input counts as a first entry.
	 */
	String passcode;
	String passcodeConfirm;

	@Override
	public AbstFragment createFirstFragment() {
		return SeparatorFragment.newInstance();
	}

	public static SeparatorManageFragment newInstance() {
		final SeparatorManageFragment f = new SeparatorManageFragment();

		return f;
	}

	/**
	 * Clears both fields so that a new flow, or a retry after a mismatch, starts from a first
	 * entry.
	 */
	protected void initPasscode() {
		passcode = null;
		passcodeConfirm = null;
	}

	@Override
	public boolean onFragmentEvent(final FragmentEvent evt) {
		boolean isHandled = false;

		final int eventType = evt.getEventType();
		final Intent data = evt.getEventData();
		switch (eventType) {
		// Event codes are matched as raw numbers; a code with no case leaves isHandled false and
		// is passed to the superclass.
		case 1073741825:
			onPressPasscode();
			isHandled = true;
			break;

		case 268435460:
			// This event must carry an Intent whose "passcode" extra holds the entered code.
			onInputPasscode(data.getStringExtra("passcode"));
			isHandled = true;
			break;
		case 268435461:
			onCancelInputPasscode();
			isHandled = true;
			break;

		case 1073741827:
			onPressOnServerFileTap();
			isHandled = true;
			break;

		case 1073741830:
			onPressOnLocalFileTap();
			isHandled = true;
			break;

		case 1073741826:
			onPressInfoDeletion();
			isHandled = true;
			break;

		case 1073741828:
			onPressPortraitLayout();
			isHandled = true;
			break;

		case 1073741829:
			onPressLandscapeLayout();
			isHandled = true;
			break;

		case 268435462:
			popBackStack();
			isHandled = true;
			break;
		}

		if (!isHandled) {
			isHandled = super.onFragmentEvent(evt);
		}

		return isHandled;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	public void onPressPasscode() {
		initPasscode();

		// The stored value picks the screen mode (1 when none is stored, 4 when one is) and is
		// kept so onInputPasscode can compare a later entry with it.
		passcode = AppPreferences.getPasscode(context);
		if (passcode == null) {
			startFragment(PasscodeInputFragment.newInstance(1));
		} else {
			startFragment(PasscodeInputFragment.newInstance(4));
		}
	}

	public void onInputPasscode(final String code) {
		// This branch clears the lock and closes the screen without comparing the code to the
		// passcode field.
		if (AppPreferences.isPasscodeInputNeeded(context)) {
			AppPreferences.setLocking(context, false);
			popBackStack();
		} else {
			// Example with nothing stored: entering 1234 saves it here and opens a mode 2 screen;
			// entering 1234 again then matches and is written to preferences.
			if (passcode == null) {
				passcode = code;

				popBackStack();

				startFragment(PasscodeInputFragment.newInstance(2));
			} else {
				passcodeConfirm = code;
				if (passcode
						.equals(passcodeConfirm)) {
					// A match toggles the setting: with nothing stored the new code is saved, and
					// with a code stored, entering that same code removes it.
					if (AppPreferences.getPasscode(context) == null) {
						AppPreferences.setPasscode(context,
								passcode);
					} else {
						AppPreferences.setPasscode(context,
								null);
					}

					popBackStack();
				} else {
					// On a mismatch both fields are reset. With nothing stored, a mode 16 screen
					// reopens and its entry counts as a new first entry. With a code stored, the
					// flow just ends and the stored code is left unchanged.
					initPasscode();

					popBackStack();

					if (AppPreferences.getPasscode(context) == null) {
						startFragment(PasscodeInputFragment.newInstance(16));
					}
				}
			}
		}
	}

	private void onCancelInputPasscode() {
		popBackStack();
	}

	private void onPressInfoDeletion() {
		startFragment(SelectInfoDeletionFragment.newInstance(context));
	}

	private void onPressOnServerFileTap() {
		startFragment(SelectOnServerFileTapFragment.newInstance(context));
	}

	private void onPressOnLocalFileTap() {
		startFragment(SelectOnLocalFileTapFragment.newInstance(context));
	}

	private void onPressPortraitLayout() {
		startFragment(SelectPortraitLayoutFragment.newInstance(context));
	}

	private void onPressLandscapeLayout() {
		startFragment(SelectLandscapeLayoutFragment.newInstance(context));
	}

	@Override
	public boolean isDroppable() {
		return false;
	}
}
