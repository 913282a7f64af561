/*
 * Shows the properties of one server file or folder. On each resume it reads the repository index
 * and the normal and proxy credentials that the application object holds for the parent container.
 * It then blanks the rows and posts a fetch through GetResourceDetailTask. setResourceDetail
 * fills, restyles and hides the rows for the detail it receives. When new credentials are entered,
 * they are written back to the application object and the fetch runs again. Tapping the
 * public-address row sends a fragment event that carries that address.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.RepositoryResourceDetail;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.task.GetResourceDetailTask;
import jp.prisalio.sakurapocket.task.event.GetResourceDetailTaskHandler;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;
import jp.prisalio.sakurapocket.widget.view.PreferenceDetailTextView;

/**
 * ファイルのプロパティを表示するフラグメントクラス
 */
public class RepositoryResourceDetailFragment extends AbstTaskFragment implements
        View.OnClickListener {

    /**
     * Holds the detail last passed to setResourceDetail. onClick reads it, and the click listener
     * is attached only after this field is assigned, so it is non-null by the time a click can
     * arrive.
     */
    RepositoryResourceDetail resourceDetail;

    /**
     * The only argument is the resource path, stored under the key "path".
     */
    public static RepositoryResourceDetailFragment newInstance(String path) {
        RepositoryResourceDetailFragment fragment = new RepositoryResourceDetailFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        // Credentials are reloaded from the application on every resume, so values saved for the
        // same container while this fragment was paused are used by the next fetch.
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // context must be set before the fetch, because setResourceDetail passes it to
            // AppPreferences.
            context = getActivity().getApplicationContext();
            ProselfApp app = (ProselfApp) activity.getApplication();
            setIndex(app.getRepositoryIndex(getParentContainerId()));
            setUser(app.getRepositoryUser(getParentContainerId()));
            setPassword(app.getRepositoryPassword(getParentContainerId()));
            setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
            setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));
            // resetView runs before updateView so the previous result stays hidden until a new one
            // is shown.
            resetView();
            updateView();
        } else {
            // With no activity there is no application object to read credentials from, so the
            // fragment is closed instead.
            finishFragment(false);
        }
    }

    @Override
    public void onAuthInfoInput() {
        ProselfApp app = (ProselfApp) getActivity().getApplication();
        // The entered credentials are stored per parent container so the next onResume picks them
        // up; the retry itself uses the fragment's own values.
        app.setRepositoryUser(getParentContainerId(), getUser());
        app.setRepositoryPassword(getParentContainerId(), getPassword());
        updateView();
    }

    @Override
    public void onProxyAuthInfoInput() {
        ProselfApp app = (ProselfApp) getActivity().getApplication();
        app.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
        app.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());
        updateView();
    }

    public void getResourceDetail() {
        // The task receives its inputs by position: the index as a decimal string, user, password,
        // proxy user, proxy password, then path. Changing this order means changing how the task
        // reads them.
        String[] params = { Integer.toString(getIndex()), getUser(),
                getPassword(), getProxyUser(), getProxyPassword(),
                getPath() };
        GetResourceDetailTaskHandler handler = new GetResourceDetailTaskHandler(
                this);
        startTask(new GetResourceDetailTask(), handler, params);
    }

    private void updateView() {
        // The fetch is posted to the handler rather than run directly. Reload is disabled and
        // given the disabled icon before the task starts.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setMenuItemEnabled(R.id.action_reload, false);
                setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh_disable);
                getResourceDetail();
            }
        });
    }

    private void resetView() {
        // INVISIBLE keeps the layout's space while the rows are cleared; setResourceDetail makes
        // it visible again once every row is set.
        this.findViewById(R.id.contents).setVisibility(View.INVISIBLE);
        setPreferenceDetail(R.id.name_row, 2, R.string.name, "");
        setPreferenceDetail(R.id.path_row, 4, R.string.path, "");
    }

    /**
     * GONE removes the row from the layout. A row id missing from the layout is skipped without
     * error.
     */
    protected void setPreferenceDetailVisibility(int rowId, boolean visible)
    {
        PreferenceDetailTextView preference = (PreferenceDetailTextView)findViewById(rowId);
        if (preference != null)
        {
            preference.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected PreferenceDetailTextView setPreferenceDetail(int rowId, int titleResId, String value)
    {
            // The overloads resolve a title resource to a string and default the content
            // background to 3 when none is given.
            return setPreferenceDetail(rowId, 3,titleResId, value);
    }

    protected PreferenceDetailTextView setPreferenceDetail(int rowId, int contentBg, int titleResId, String value)
    {
        return setPreferenceDetail(rowId, contentBg,getString(titleResId), value);
    }

    protected PreferenceDetailTextView setPreferenceDetail(int rowId, String title, String valueText)
    {
        return setPreferenceDetail(rowId, 3, title, valueText);
    }

    protected PreferenceDetailTextView setPreferenceDetail(int rowId, int contentBg, String title, String valueText)
    {
        // Returns null when the row is absent from the layout. Callers that use the result, such
        // as the public-address row, need that row to exist.
        PreferenceDetailTextView preference = (PreferenceDetailTextView)findViewById(rowId);
        if (preference != null)
        {
            preference.setTitle(title);
            preference.setValue(valueText);
            preference.setContentBg(contentBg);
        }
        return preference;
    }

    public void setResourceDetail(RepositoryResourceDetail resourceDetail) {
        this.resourceDetail = resourceDetail;
        // Rows are first filled with shared values; the directory or file branch below then
        // re-styles some of them and hides others.
        setPreferenceDetail(R.id.name_row, 1, R.string.name, resourceDetail.getName());
        setPreferenceDetailVisibility(R.id.path_row, false);
        setPreferenceDetail(R.id.creator_row, 2, R.string.creator, resourceDetail.getCreateUser());
        setPreferenceDetail(R.id.modification_user_row, 3, R.string.last_update, resourceDetail.getModUser());
        // The size text is the short formatted size followed by the exact byte count placed into
        // the file_size_format template with the bytes label.
        String prefix = StringUtils.sizeFormat(resourceDetail.getSize());
        String suffix = getString(R.string.file_size_format
                ,StringUtils.numberFormat(resourceDetail.getSize())
                ,getString(R.string.bytes));
        setPreferenceDetail(R.id.file_size_row, 3, R.string.file_size, prefix + suffix);
        setPreferenceDetail(R.id.creation_time_row, 3, R.string.create_date, StringUtils.dateFormat(resourceDetail.getCreateTime()));
        setPreferenceDetail(R.id.modification_time_row, 3, R.string.modified_date, StringUtils.dateFormat(resourceDetail.getModTime()));
        String attribute = getString(R.string.none);
        String expire = "";
        // For a folder, the file-only rows and the creator, modifier and comment rows are hidden,
        // and the expiry label is built with the folder word.
        if (resourceDetail.isDirectory()) {
            setPreferenceDetailVisibility(R.id.file_size_row, false);
            setPreferenceDetailVisibility(R.id.update_time_row, false);
            setPreferenceDetailVisibility(R.id.attribute_row, false);
            setPreferenceDetailVisibility(R.id.md5_row, false);
            expire = getString(R.string.expiry_date, getString(R.string.folder));
            setPreferenceDetailVisibility(R.id.creator_row, false);
            setPreferenceDetailVisibility(R.id.modification_user_row, false);
            setPreferenceDetailVisibility(R.id.comment_row, false);
            // Same values as above; only the content background changes, to 2 and 4.
            setPreferenceDetail(R.id.creation_time_row, 2, R.string.create_date, StringUtils.dateFormat(resourceDetail.getCreateTime()));
            setPreferenceDetail(R.id.modification_time_row, 4, R.string.modified_date, StringUtils.dateFormat(resourceDetail.getModTime()));
            // When this preference is 0, both time rows and the property header are hidden as
            // well.
            if (AppPreferences.getCanMoveUpperFolder(context) == 0) {
                setPreferenceDetailVisibility(R.id.creation_time_row, false);
                setPreferenceDetailVisibility(R.id.modification_time_row, false);
                ((TextView)findViewById(R.id.property_header)).setVisibility(View.GONE);
            }
        } else {
            setPreferenceDetail(R.id.update_time_row, 3, R.string.upload_date, StringUtils.dateFormat(resourceDetail.getUploadTime()));
            // Locked takes priority over read-only. A read-only resource with a null owner uses
            // the no-name text, and anything else keeps the "none" text set above.
            if (resourceDetail.isLocked()) {
                attribute = getString(R.string.locked_by, resourceDetail.getLockOwner());
            } else if (resourceDetail.isReadonly()) {
                String readonlyOwner = resourceDetail.getReadonlyOwner();
                if (readonlyOwner != null) {
                    attribute = getString(R.string.read_only_by, readonlyOwner);
                } else {
                    attribute = getString(R.string.read_only_by_noname);
                }
            }
            setPreferenceDetail(R.id.attribute_row, 3, R.string.attribute, attribute);
            setPreferenceDetail(R.id.md5_row, 3, R.string.md5, resourceDetail.getMd5());

            expire = getString(R.string.expiry_date, getString(R.string.file));
            // The size and upload-date rows are set again with backgrounds 2 and 4, and the rows
            // below are then hidden.
            setPreferenceDetail(R.id.file_size_row, 2, R.string.file_size, prefix + suffix);
            setPreferenceDetail(R.id.update_time_row, 4, R.string.upload_date, StringUtils.dateFormat(resourceDetail.getUploadTime()));
            setPreferenceDetailVisibility(R.id.creator_row, false);
            setPreferenceDetailVisibility(R.id.modification_user_row, false);
            setPreferenceDetailVisibility(R.id.attribute_row, false);
            setPreferenceDetailVisibility(R.id.md5_row, false);
            setPreferenceDetailVisibility(R.id.comment_row, false);

            if (AppPreferences.getCanMoveUpperFolder(context) == 0) {
                setPreferenceDetailVisibility(R.id.creation_time_row, false);
                setPreferenceDetailVisibility(R.id.modification_time_row, false);
            }
        }

        // The expiry row appears only for a positive expire value; 0 or a negative value hides it.
        // Its title is the folder or file label built above.
        if (resourceDetail.getExpire() > 0) {
            setPreferenceDetail(R.id.expire_date_row, 3, expire, StringUtils.expireDateFormat(resourceDetail.getExpire()));
        } else {
            setPreferenceDetailVisibility(R.id.expire_date_row, false);
        }

        // Published or delivery resources show a publication state. Waiting for approval takes
        // priority over the opened and opened-delivery texts.
        if (resourceDetail.isWebpub() || resourceDetail.isDelivery()) {
            setPreferenceDetail(R.id.comment_row, 3, R.string.comment, resourceDetail.getComment());
            if (resourceDetail.isPublicapprovalWait()) {
                setPreferenceDetail(R.id.webpub_row, 3, R.string.web_publication, getString(R.string.approval_waiting));
            } else {
                if (resourceDetail.isWebpub()) {
                    setPreferenceDetail(R.id.webpub_row, 3, R.string.web_publication, getString(R.string.opened));
                } else if (resourceDetail.isDelivery()) {
                    setPreferenceDetail(R.id.webpub_row, 3, R.string.web_publication, getString(R.string.opened_delivery));
                }
            }
			// The address row gets an arrow, and this fragment becomes its click listener, which
			// leads to onClick.
			PreferenceDetailTextView preference = setPreferenceDetail(R.id.public_address_row, 4, R.string.public_address, resourceDetail.getPublicAddress());
			preference.setArrowVisible(true);
			preference.setOnClickListener(this);
        } else {
            // For an unpublished resource the publication row shows "closed" only when public web
            // is enabled in the application; otherwise it is hidden. The address row is hidden in
            // both cases.
            ProselfApp app = (ProselfApp) getActivity().getApplication();
            if (app.isPublicwebEnable()) {
                setPreferenceDetail(R.id.comment_row, 3, R.string.comment, resourceDetail.getComment());
                setPreferenceDetail(R.id.webpub_row, 4, R.string.web_publication, getString(R.string.closed));
				setPreferenceDetailVisibility(R.id.public_address_row, false);
            } else {
                setPreferenceDetail(R.id.comment_row, 4, R.string.comment, resourceDetail.getComment());
				setPreferenceDetailVisibility(R.id.webpub_row, false);
				setPreferenceDetailVisibility(R.id.public_address_row, false);
            }
        }

        // Revealed only after every row is set, which pairs with resetView hiding it.
        findViewById(R.id.contents).setVisibility(View.VISIBLE);

        setActionBarTitle();
    }

    public void setActionBarTitle() {
        setFragmentMenuTitle(R.string.detail);
    }

    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();
        setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
        setMenuItemEnabled(R.id.action_reload, false);
        setMenuItemVisible(R.id.action_reload, false);

        setMenuItemVisible(R.id.action_go_parent, true);
        setMenuItemText(R.id.action_go_parent, R.string.back);
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view)
    {
        // Up and down move the ScrollActivity pager one page from its last page. Up goes from 1 to
        // 0 and from 2 to 1; down goes from 1 to 2 and from 0 to 1. For example, last page 2 with
        // up selects item 1. Any other page leaves the pager unchanged.
        requestFocus();
        int itemId = view.getId();
        boolean processed = true;
        if (itemId == R.id.action_reload) {
            updateView();
        } else if (itemId == R.id.action_go_parent) {
			finishFragment(true);
        }else if (itemId == R.id.action_up_separator) {
            if (getActivity() instanceof ScrollActivity) {
                ScrollActivity activity = (ScrollActivity) getActivity();
                if (activity.getLastPage() == 1) {
                    activity.getScrollLayout().setCurrentItem(0);
                } else if (activity.getLastPage() == 2) {
                    activity.getScrollLayout().setCurrentItem(1);
                }
            }
        } else if (itemId == R.id.action_down_separator) {
            if (getActivity() instanceof ScrollActivity) {
                ScrollActivity activity = (ScrollActivity) getActivity();
                if (activity.getLastPage() == 1) {
                    activity.getScrollLayout().setCurrentItem(2);
                } else if (activity.getLastPage() == 0) {
                    activity.getScrollLayout().setCurrentItem(1);
                }
            }
        } else {
            processed = false;
        }

        // Handled ids return true; any other id falls through to the superclass.
        return processed ? processed : super.onFragmentMenuItemSelected(menu, view);
    }

    @Override
    public void onClick(View v) {
		// The address goes in the "public_address" extra, and the application context is attached
		// as the event's extra before the event is passed to the listener.
		Intent intent = new Intent();
		intent.putExtra("public_address", resourceDetail.getPublicAddress());
		FragmentEvent event = new FragmentEvent(this, 536870921, intent);
		event.setExtra(context);
		getFragmentEventListener().onFragmentEvent(event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_repository_resource_detail;
    }

}
