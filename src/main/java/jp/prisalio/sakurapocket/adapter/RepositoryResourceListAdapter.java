/*
 * Backs a file list for a repository folder. composeList rebuilds the displayed rows from the
 * inherited resourceList. Below the top folder it may first add a MakeDirHeader row. On the way it
 * refreshes two derived lists: composeThumbnailList picks the RepositoryResource entries whose
 * thumbnail value is 0 or 1, and composeExceptThumbnailList narrows those to image or movie
 * extensions. Upload progress callbacks update an existing resource, or add a new one for the
 * path, so files still being uploaded appear in the list. The default-folder flag is set from
 * outside and only decides whether the header row appears.
 */
package jp.prisalio.sakurapocket.adapter;

import android.app.Activity;
import android.content.Context;

import java.util.Calendar;

import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.AbstResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.util.ExtensionUtils;
import jp.prisalio.sakurapocket.util.PathUtils;

/**
 * ファイルリストアダプター
 */
public class RepositoryResourceListAdapter extends AbstResourceListAdapter {

    public Activity activity;

    //デフォルトフォルダにいるか true:デフォルトフォルダ false:その他フォルダ
    private boolean isInDefaultFolder = false;

    public RepositoryResourceListAdapter(Context context, Activity activity,
            AbstTaskFragment fragment) {
        super(context);
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean isInDefaultFolder() {
        return isInDefaultFolder;
    }

    public void setInDefaultFolder(boolean isInDefaultFolder) {
        this.isInDefaultFolder = isInDefaultFolder;
    }

    @Override
    protected void setDownloadResourceProgress(final IResource itr, final float progress,
            final long interval, final String path) {
    }

    @Override
    protected void setUploadResourceProgress(final IResource itr, final float progress,
            final long interval, final String path) {
        AbstResource resource;
        // A null resource means the path has no entry yet, so a new RepositoryResource named via
        // PathUtils.getResourceName is added to the list before its progress is set.
        if (itr == null) {
            resource = new RepositoryResource();
            resource.setPath(path);
            resource.setName(PathUtils.getResourceName(path));
            addItem(resource);
        } else {
            resource = (AbstResource) itr;
        }
        resource.setUploadProgress(progress);

        // Size and modification time change only for progress from 0 to 100 inclusive; for example
        // progress 40 sets the size to interval and the time to now, while a value such as -1
        // updates the progress alone.
        if (0 <= progress && progress <= 100) {
            resource.setSize(interval);
            resource.setModTime(Calendar.getInstance().getTimeInMillis());// 更新日時も加算
        }
    }

    @Override
    protected void composeThumbnailList() {
        if (thumbnailItemList != null) {
            thumbnailItemList.init();
            thumbnailItemList.clear();
        }
        for (int i = 0; i < resourceList.size(); i++) {
            IResource resource = resourceList.get(i);
            if (resource instanceof RepositoryResource) {
                RepositoryResource rr = (RepositoryResource) resource;
                if (rr.getThumbnail() == 0
                        || rr.getThumbnail() == 1) {
                    thumbnailItemList.addItem(rr);
                }
            }
        }

        // Called last so the image and movie list is derived from the thumbnail list just built.
        composeExceptThumbnailList();
    }

    public void composeExceptThumbnailList() {
        if (exceptDocumentFileList != null) {
            exceptDocumentFileList.init();
            exceptDocumentFileList.clear();
        }

        if (thumbnailItemList != null) {
            for (int i = 0; i < thumbnailItemList.size(); i++) {
                RepositoryResource resource = thumbnailItemList.get(i);
                String extension;
                // The extension is the text after the last dot in the path, e.g. "a/photo.jpg"
                // gives "jpg"; paths with no dot are skipped.
                if (resource.getPath().lastIndexOf(".") != -1) {
                    extension = resource.getPath().substring(
                            resource.getPath().lastIndexOf(".") + 1, resource.getPath().length());
                } else {
                    continue;
                }
                if (ExtensionUtils.isImageFile(extension) || ExtensionUtils.isMovieFile(extension)) {
                    // The index stored is i within thumbnailItemList, not the resource's position
                    // in resourceList.
                    exceptDocumentFileList.addItemWithPosition(resource, i);
                }
            }
        }
    }

    @Override
    public void composeList() {
        itemList.clear();

        // Only below the top folder: with the preference at 0 the header also requires being
        // outside the default folder, otherwise every non-top folder gets it.
        if (!isTop()) {
            if (0 == AppPreferences.getCanMoveUpperFolder(context)) {
                if (!isInDefaultFolder()) {
                    // 行頭部分
                    itemList.add(new MakeDirHeader());
                }
            } else {
                // 行頭部分
                itemList.add(new MakeDirHeader());
            }
        }

        // Thumbnail lists are rebuilt before the rows are copied, so both reflect the same
        // resourceList.
        composeThumbnailList();

        // 内容部分
        for (IResource itr : resourceList) {
            itemList.add(itr);
        }

        notifyDataSetChanged();
    }
}
