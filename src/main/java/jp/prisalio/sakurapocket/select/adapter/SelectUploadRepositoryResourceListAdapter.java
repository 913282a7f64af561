/*
 * Repository resource list with all the base adapter's behaviour; its type alone turns on
 * thumbnail handling there.
 */
package jp.prisalio.sakurapocket.select.adapter;

import android.content.Context;

import jp.prisalio.sakurapocket.select.adapter.base.AbstSelectResourceListAdapter;

public class SelectUploadRepositoryResourceListAdapter extends
		AbstSelectResourceListAdapter {

	public SelectUploadRepositoryResourceListAdapter(Context context) {
		super(context);
	}
}
