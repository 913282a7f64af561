/*
 * Feeds a thumbnail-only view of a repository folder. composeList keeps just the resources whose
 * name is found in the thumbnail list, and it adds no header row. composeThumbnailList collects
 * RepositoryResource entries with thumbnail value 0 or 1, then derives the image and movie subset.
 * After refreshing, composeList drives the owning fragment, which is cast to
 * RepositoryResourceThumbnailListFragment and so must be of that type. It resets the fragment's
 * thumbnail state at once, then after 500 ms on the fragment's handler sets up scrolling and
 * visible thumbnails. Upload progress handling matches the plain file list adapter.
 */
package jp.prisalio.sakurapocket.adapter;

import android.app.Activity;
import android.content.Context;

import java.util.Calendar;

import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.AbstResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceThumbnailListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.util.ExtensionUtils;
import jp.prisalio.sakurapocket.util.PathUtils;

/**
 * ファイルリストアダプター
 */
public class RepositoryResourceThumbnailListAdapter extends AbstResourceListAdapter {

    public Activity activity;

    // デフォルトフォルダにいるか true:デフォルトフォルダ false:その他フォルダ
    private boolean isInDefaultFolder = false;

    public RepositoryResourceThumbnailListAdapter(Context context, Activity activity,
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
        // 当処理を行う場合、一覧への対応を実装すること
    }

    @Override
    protected void setUploadResourceProgress(final IResource itr, final float progress,
            final long interval, final String path) {
        AbstResource resource;
        // A null resource means the path has no entry yet, so a new RepositoryResource named via
        // PathUtils.getResourceName is added before its progress is set.
        if (itr == null) {
            resource = new RepositoryResource();
            resource.setPath(path);
            resource.setName(PathUtils.getResourceName(path));
            addItem(resource);
        } else {
            resource = (AbstResource) itr;
        }
        resource.setUploadProgress(progress);

        // Only progress from 0 to 100 inclusive updates size and time; e.g. progress 100 sets the
        // size to interval and the time to now, while -1 changes the progress alone.
        if (0 <= progress && progress <= 100) {
            resource.setSize(interval);
            resource.setModTime(Calendar.getInstance().getTimeInMillis()); // 更新日時も加算
        }
    }

    /*
     * 一覧からサムネイル対象のファイルのみを抽出して、サムネイルリストを作成する
     * ここで抽出するのはResourceListに格納されているRepositoryResouceクラスです
     */
    @Override
    public void composeThumbnailList() {
        if (thumbnailItemList != null) {
            thumbnailItemList.init();
            thumbnailItemList.clear();
        }
        // Only RepositoryResource entries are considered; other IResource types never enter the
        // thumbnail list.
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
        composeExceptThumbnailList();
    }

    /*
     * 上で作成されたサムネイル対象のファイルリストのなかから、あらかじめ決められた画像、または動画ファイルのみを
     * 抽出して新たなリストを作成する
     */
    public void composeExceptThumbnailList() {
        if (exceptDocumentFileList != null) {
            exceptDocumentFileList.init();
            exceptDocumentFileList.clear();
        }
        if (thumbnailItemList != null) {
            for (int i = 0; i < thumbnailItemList.size(); i++) {
                RepositoryResource resource = thumbnailItemList.get(i);
                String extension;
                // The extension is taken after the last dot in the path, e.g. "dir/clip.mp4" gives
                // "mp4"; a path with no dot is skipped.
                if (resource.getPath().lastIndexOf(".") != -1) {
                    extension = resource.getPath().substring(
                            resource.getPath().lastIndexOf(".") + 1, resource.getPath().length());
                } else {
                    continue;
                }
                if (ExtensionUtils.isImageFile(extension) || ExtensionUtils.isMovieFile(extension)) {
                    // Stored with its index in thumbnailItemList, so positions in this subset map
                    // back to the thumbnail list, not to resourceList.
                    exceptDocumentFileList.addItemWithPosition(resource, i);
                }
            }
        }
    }

    @Override
    public void composeList() {
        itemList.clear();
        // サムネイル一覧では行頭部分を追加しない
        if (!isTop() && AppPreferences.getCanMoveUpperFolder(context) == 0) {
            isInDefaultFolder();
        }

        composeThumbnailList();

        // 内容部分
        for (IResource itr : resourceList) {
            // サムネイルリストに存在する場合だけ一覧に登録する
            if (thumbnailItemList.getThumbnailListPosition(itr.getName()) >= 0) {
                itemList.add(itr);
            }
        }
        // The fragment's thumbnail and static lists are reset right after the adapter signals the
        // change.
        notifyDataSetChanged();
        ((RepositoryResourceThumbnailListFragment) fragment).initThumbnailList();
        ((RepositoryResourceThumbnailListFragment) fragment).releaseStaticList();
        // Scroll setup and thumbnail display run 500 ms later on the fragment's handler rather
        // than inside this call, and the fragment is cast again when the Runnable runs.
        fragment.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ((RepositoryResourceThumbnailListFragment) fragment).initScroll();
                ((RepositoryResourceThumbnailListFragment) fragment)
                        .initShowThumbnailWithoutScroll();
            }
        }, 500);
    }
}
