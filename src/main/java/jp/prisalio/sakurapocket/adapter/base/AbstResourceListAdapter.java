/*
 * Builds list and grid rows for server and local resources and routes taps on them back to the
 * owning screen. setResourceList stores the list, sorts it, rebuilds the row list as one header
 * followed by the resources, and refills the thumbnail lists. getContentView binds each resource
 * row, changes its layout by concrete subclass, wires thumbnail taps, and shows a thumbnail from a
 * cache, from bytes on the resource, or from a background download through getFile. onClick sends
 * menu, sort-tab, edit and icon taps to the listeners the owner sets. Progress intents find their
 * row through getResource and go to the abstract progress hooks.
 */
package jp.prisalio.sakurapocket.adapter.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivity;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceFolderListAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceThumbnailListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.adapter.row.ShowServerSettingsHeader;
import jp.prisalio.sakurapocket.adapter.row.SortHeader;
import jp.prisalio.sakurapocket.adapter.row.UpHeader;
import jp.prisalio.sakurapocket.adapter.row.event.MenuIconClickListener;
import jp.prisalio.sakurapocket.adapter.row.event.SortItemClickListener;
import jp.prisalio.sakurapocket.data.BitmapCache;
import jp.prisalio.sakurapocket.data.MenuResource;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.ThumbnailCache;
import jp.prisalio.sakurapocket.data.base.AbstBitmapCache;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.LargeThumbnailViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceThumbnailListFragment;
import jp.prisalio.sakurapocket.lib.ThumbnailItemList;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.util.ExtensionUtils;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.util.sort.SortUtils;
import jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder;
import jp.prisalio.sakurapocket.widget.view.CustomGridView;
import jp.prisalio.sakurapocket.widget.view.FastView;

/**
 * A resource list adapter which are server resources, local resources, and so on.
 * 
 */
public abstract class AbstResourceListAdapter extends AbstListAdapter implements OnClickListener, AppConstants {
	/** Sort order */
	protected SortOrder sortOrder;

	/** Whether it is edit mode */
	protected boolean editMode = false;
    /** Whether it is select mode */
    protected boolean selectMode = false;

    /**
     * Read and written only through isMakeDirEnabled and setMakeDirEnabled. composeList chooses
     * its header from top, not from this flag.
     */
    protected boolean makeDirEnabled = false;

	/** Whether it is the first hierarchy */
	protected boolean top = false;
	/** Path */
	protected String path;
	/** Resource list */
	protected ArrayList<IResource> resourceList;

	/** Sort item click listener */
	protected SortItemClickListener sortListener;
	/** Menu item click listener */
	protected MenuIconClickListener menuListener;

	protected PopupWindow mPopupWindow;
	/**
	 * Static, so every adapter instance shares it. It is the size limit passed to
	 * loadSavedSizeBitmap for each thumbnail decoded in this class.
	 */
	static public int thumbnailMaxSize = 1000;
	/**
	 * Static and overwritten with the column width each time a grid cell is laid out, so it holds
	 * the width from the most recent bind in any instance.
	 */
	static public int imageWidth;

	/**
	 * Owning fragment. It supplies the connection index and credentials for the document viewer
	 * intent and is handed to LargeThumbnailViewFragment. In grid mode it is cast to
	 * RepositoryResourceThumbnailListFragment to scroll.
	 */
	protected AbstTaskFragment fragment;

	/**
	 * Replaced with a new list on every setResourceList call and filled by composeThumbnailList.
	 */
	protected ThumbnailItemList thumbnailItemList;
	/**
	 * Position source for the large thumbnail viewer (getThumbnailListPosition,
	 * getExceptPosition). setResourceList replaces it with a new empty list.
	 */
	protected ThumbnailItemList exceptDocumentFileList;
	/** Sort order */
	protected SortOrder order;
	public static int thumbnailListMaxSize = 270;


	/**
	 * resourceList stays null until setResourceList runs. composeList iterates it directly, so
	 * sort and composeList must not be called before then.
	 */
	public AbstResourceListAdapter(Context context) {
		super(context);
	}

	/**
	 * Determine if creating a folder
	 * 
	 * @return true: create folder; false Otherwise
	 */
	public boolean isMakeDirEnabled() {
		return makeDirEnabled;
	}

	/**
	 * Set whether to create a folder
	 * 
	 * @param makeDirEnabled
	 *            true to create a folder; otherwise false
	 */
	public void setMakeDirEnabled(boolean makeDirEnabled) {
		this.makeDirEnabled = makeDirEnabled;
	}

	/**
	 * Determines if editing is on
	 * 
	 * @return true: It is currently being edited; otherwise false
	 */
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Indicates whether editing state
	 * 
	 * @param editMode
	 *            true: during editing; otherwise false
	 */
	public void setEditMode(boolean editMode) {
		// Does not refresh the views. Rows take on the new mode the next time getContentView binds
		// them, for example after notifyDataSetChanged.
		this.editMode = editMode;
	}

    /**
     * Determines whether the selected state
     *
     * @return true: when a state selection; false Otherwise
     */
    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Indicates whether the selected state
     *
     * @param selectMode
     *           true: during status selection; otherwise false
     */
    public void setSelectMode(boolean selectMode) {
        // Like setEditMode, this changes only the flag. Visible rows update on their next bind.
        this.selectMode = selectMode;
    }


	/**
	 * Determines if the first hierarchy
	 * 
	 * @return true to the first hierarchy; otherwise false
	 */
	public boolean isTop() {
		return top;
	}

	/**
	 * Set whether to hierarchy
	 * 
	 * @param top
	 *            true to the hierarchy. otherwise false
	 */
	public void setTop(boolean top) {
		// top chooses the header composeList inserts and the up-header label. Changing it has no
		// effect on the header until composeList runs again, through sort or setResourceList.
		this.top = top;
	}

	/**
	 * Get the path
	 * 
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set the path
	 * 
	 * @param path
	 *            path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Set the sort item click listener
	 * 
	 * @param listener
	 *            sort item click listener
	 */
	public void setSortListener(SortItemClickListener listener) {
		sortListener = listener;
	}

	/**
	 * Set a menu item click listener
	 * 
	 * @param listener
	 *            menu item click listener
	 */
	public void setMenuListener(MenuIconClickListener listener) {
		menuListener = listener;
	}

	/**
	 * Clears the list before dropping the reference. Because setResourceList stores the caller's
	 * list without copying it, this also empties that caller's list. The adapter cannot be rebound
	 * until setResourceList is called again.
	 */
	@Override
	public void onDestroy() {
		// Clear holding objects
		sortOrder = null;
		if (resourceList != null) {
			resourceList.clear();
			resourceList = null;
		}
		sortListener = null;
		menuListener = null;
		super.onDestroy();
	}

	/**
	 * Decodes a bitmap downsampled so that its longer side fits the given size
	 */
	public static Bitmap loadSavedSizeBitmap(final int MIN_SIZE, byte[] bytes) {

		// Two passes: the first, with inJustDecodeBounds, reads only the image dimensions without
		// allocating pixels, and the second decodes the real bitmap.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);
		int w = op.outWidth;
		int h = op.outHeight;

		// Sampling applies only when the longer side exceeds the limit. Example: 3000x2000 with
		// limit 1000 gives 3000/1000 = 3, inSampleSize 4, so about 750x500. An image of 800x600 is
		// decoded at full size.
		if (MIN_SIZE < Math.max(w, h)) {
			int inSize = Math.max(w, h) / MIN_SIZE;
			op.inSampleSize = inSize + 1;

		}

		op.inJustDecodeBounds = false;

		// If the bytes are not a decodable image, the first pass leaves the dimensions negative,
		// no sampling is set, and this returns null. A null array throws on bytes.length, which is
		// why callers check for non-empty data first.
		Bitmap ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);

		return ret;
	}

	/**
	 * Is it a movie file name
	 *
	 * @param extention
	 */
	public static boolean isVideo(String extention) {
		// Lower-casing lets "MP4" match as well. A null extension throws NullPointerException.
		String str = extention.toLowerCase();
		if(str.equals("mp4") || str.equals("m4v") || str.equals("mov")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is the document file name
	 *
	 * @param extention
	 */
	public static boolean isDocument(String extention) {
		// Case-insensitive match against seven office and PDF extensions. Any other value,
		// including an empty string, returns false.
		String str = extention.toLowerCase();
		if(str.equals("ppt") || str.equals("pptx") ||
				str.equals("xls") || str.equals("xlsx") ||
				str.equals("doc") || str.equals("docx") ||
				str.equals("pdf")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * An extension of getContentView method of AbstListAdapter
	 */
	@Override
	protected View getContentView(final int position, View view, final ViewGroup parent, final IRowItem item) {
		// A recycled view is reused only if it has a menu_icon child, which shows it came from the
		// content layout and not from a header layout.
		View convertView = view;
		String extention = null;

		// Recycle View where he is empty or recycle can not be used
		if (convertView == null ||
				convertView.findViewById(R.id.menu_icon) == null) {
			// View map
			convertView = inflater.inflate(R.layout.view_resource_item_content, parent, false);
		}
		// Resets the background because a recycled view may still carry the highlight colour from
		// a checked or selected row.
		convertView.setBackgroundColor(context.getResources().getColor(
				android.R.color.transparent));
		// item view finding
		final IResource resource = (IResource) item;
		TextView nameText = (TextView) convertView.findViewById(R.id.name);
		TextView modTimeText = (TextView) convertView.findViewById(R.id.mod_time);
		TextView sizeText = (TextView) convertView.findViewById(R.id.size);
        final FastView fastTypeIconView = (FastView) convertView.findViewById(R.id.type_icon);
        // Keyed tag holding the bound resource. The download callback compares against it to drop
        // a bitmap when this view has since been recycled for another resource. It coexists with
        // the plain position tag set in edit mode.
        fastTypeIconView.setTag(R.id.type_icon, resource);
        ImageView smallTypeIcon = (ImageView) convertView.findViewById(R.id.small_type_icon);
		View progressIcon = convertView.findViewById(R.id.progress_icon);
		View menuIcon = convertView.findViewById(R.id.menu_icon);
		View checkIcon = convertView.findViewById(R.id.check_icon);
        View selectIcon = convertView.findViewById(R.id.select_icon);
        final ImageView playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
        // Hides a play icon left visible by a previous use of this recycled view.
        if (playIcon.getVisibility() == View.VISIBLE) {
            playIcon.setVisibility(View.GONE);
        }

        ImageView thumbnailProgress = (ImageView) convertView.findViewById(R.id.thumbnail_progressbar);

		// The extension is the text after the last dot of the path, for example "JPG" for
		// ".../photo.JPG". With no dot it stays null, and the tap wiring below is skipped.
		if(resource.getPath().lastIndexOf(".") != -1) {
			extention = resource.getPath().substring(resource.getPath().lastIndexOf(".")+1, resource.getPath().length());
		}

		// Taps on the icon open a preview only when the thumbnail preference is on. The grid and
		// list adapters are handled separately because each reaches its activity through its own
		// field.
		if(AppPreferences.isUseThumbnail(context)) {
			//Making thumbnail Callback
			if(this instanceof RepositoryResourceThumbnailListAdapter) {
				if(extention != null) {
					if (ExtensionUtils.isImageFile(extention) || ExtensionUtils.isMovieFile(extention)) {

                        // Opens LargeThumbnailViewFragment at this resource's index in
                        // exceptDocumentFileList. It starts only when the activity is a
                        // ScrollActivity whose first_content fragment is a
                        // RepositoryManageFragment; otherwise the tap does nothing.
                        fastTypeIconView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AbstResourceListAdapter ad = AbstResourceListAdapter.this;
                                LargeThumbnailViewFragment largeThumbnailViewFragment = LargeThumbnailViewFragment
                                        .newInstance(ad, exceptDocumentFileList.getThumbnailListPosition(resource.getName()), exceptDocumentFileList, fragment);
                                if(ad instanceof RepositoryResourceThumbnailListAdapter) {
                                    Activity activity = ((RepositoryResourceThumbnailListAdapter) ad).activity;
                                    if(activity instanceof ScrollActivity) {
                                        ScrollActivity sa = (ScrollActivity) activity;
                                        AbstFragment f = (AbstFragment)sa.findFragmentById(R.id.first_content);
                                        if(f instanceof RepositoryManageFragment) {
                                            RepositoryManageFragment rmf = (RepositoryManageFragment) f;
                                            rmf.startFragment(largeThumbnailViewFragment);
                                        }
                                    }
                                }
                            }
                        });
                    } else if (ExtensionUtils.isDocumentFile(extention)) {
                        // Documents open in ViewfileServerActivity instead of the preview. The
                        // intent carries the connection index, user and proxy credentials from the
                        // fragment, and the resource path.
                        fastTypeIconView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AbstResourceListAdapter ad = AbstResourceListAdapter.this;
                                Intent intent = new Intent(ad.context, ViewfileServerActivity.class);
                                intent.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
                                intent.putExtra("index", ad.fragment.getIndex());
                                intent.putExtra("user", ad.fragment.getUser());
                                intent.putExtra("password", ad.fragment.getPassword());
                                intent.putExtra("proxy_user", ad.fragment.getProxyUser());
                                intent.putExtra("proxy_password", ad.fragment.getProxyPassword());
                                intent.putExtra("path", resource.getPath());
                                ad.fragment.startActivityForResult(intent, 288);
                            }
                        });
                    }
				}

			} else if (this instanceof RepositoryResourceListAdapter) {
				if(extention != null) {
					if (ExtensionUtils.isImageFile(extention) || ExtensionUtils.isMovieFile(extention)) {
						fastTypeIconView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AbstResourceListAdapter ad = AbstResourceListAdapter.this;
								LargeThumbnailViewFragment largeThumbnailViewFragment = LargeThumbnailViewFragment
										.newInstance(ad, exceptDocumentFileList.getThumbnailListPosition(resource.getName()), exceptDocumentFileList, fragment);
                                if(ad instanceof RepositoryResourceListAdapter) {
                                    Activity activity = ((RepositoryResourceListAdapter) ad).activity;
                                    if(activity instanceof ScrollActivity) {
                                        ScrollActivity sa = (ScrollActivity) activity;
                                        AbstFragment f = (AbstFragment)sa.findFragmentById(R.id.first_content);
                                        if(f instanceof RepositoryManageFragment) {
                                            RepositoryManageFragment rmf = (RepositoryManageFragment) f;
                                            rmf.startFragment(largeThumbnailViewFragment);
                                        }
                                    }
                                }
                            }
						});
					} else if (ExtensionUtils.isDocumentFile(extention)) {
					}
				}
			}
		}
		// The menu icon starts hidden. Only the plain-list path further down shows it: not grid,
		// not select mode, not edit mode, with a non-zero icon id.
		menuIcon.setVisibility(View.GONE);
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		nameText.setSingleLine(true);

        // Outside edit mode the item's checked flag is cleared too, so checks drop as rows rebind
        // after edit mode ends.
        if (isEditMode()) {
            checkIcon.setVisibility(View.VISIBLE);
            setCheckDrawable(checkIcon, item.isChecked());
        } else {
            checkIcon.setVisibility(View.GONE);
            setCheckDrawable(checkIcon, false);
            item.setChecked(false);
        }

		// A shared folder the user does not own is shown as name(owner). When the owner's full
		// name is null or empty, the shorter getShareOwner value is used instead.
		if (resource instanceof RepositoryResource) {
			RepositoryResource folder = (RepositoryResource)resource;
			if(folder.isShareFolder() && !folder.isOwner()) {
				String oname = folder.getShareOwnerFullName();
				if(oname == null || oname.length() == 0) {
					oname = folder.getShareOwner();
				}
                nameText.setText(folder.getName() + "(" + oname + ")");
			} else {
				nameText.setText(folder.getName());
			}
		} else {
			nameText.setText(resource.getName());
		}


		// A modification time of 0 is treated as absent, and the date text is not set.
		if (resource.getModTime() != 0) {
			modTimeText.setText(StringUtils.dateFormat(resource.getModTime()));
		}
		// Directories hide the size field. Files show it formatted by StringUtils.sizeFormat.
		if (!resource.isDirectory()) {
			String sizeString = StringUtils.sizeFormat(resource.getSize());
			sizeText.setText(sizeString);
			sizeText.setVisibility(View.VISIBLE);
		} else {
			sizeText.setText("");
			sizeText.setVisibility(View.GONE);
		}

		// Lay out the cell for the GridView
		if(this instanceof RepositoryResourceThumbnailListAdapter) {
			if(this instanceof RepositoryResourceThumbnailListAdapter) {
				menuIcon.setVisibility(View.GONE);
				modTimeText.setVisibility(View.GONE);
				nameText.setVisibility(View.GONE);
				sizeText.setVisibility(View.GONE);
				convertView.findViewById(R.id.center_info);

				View rightIcons = convertView.findViewById(R.id.right_icons);
				rightIcons.setVisibility(View.GONE);

				// Falls back to 3 columns when the parent is not a CustomGridView.
				int numColumns = 3;
				if (parent instanceof CustomGridView) {
					numColumns = ((CustomGridView) parent).getNumColumns();
				}
				// Measure the display width
				WindowManager windowManager = (WindowManager) context.getSystemService(
						Context.WINDOW_SERVICE);
				Point point = new Point();
				windowManager.getDefaultDisplay().getSize(point);
				// Column width is the display width divided by the column count. For example, 1080
				// px over 3 columns gives 360 px cells, 360 by 360.
				int width = point.x;
				int columnWidthFF = width / numColumns;

				View left = convertView.findViewById(R.id.left_icons);
				left.getLayoutParams().width = columnWidthFF;
				fastTypeIconView.getLayoutParams().width = columnWidthFF;
				// A cell whose icon view is hidden is hidden as a whole.
				if(fastTypeIconView.getVisibility() != View.VISIBLE) {
					convertView.setVisibility(View.GONE);
				}
				convertView.getLayoutParams().width = columnWidthFF;
				convertView.getLayoutParams().height = convertView.getLayoutParams().width;

				fastTypeIconView.getLayoutParams().width = columnWidthFF;
				fastTypeIconView.getLayoutParams().height = columnWidthFF;
				// Publishes the cell size through the static field shared by all instances.
				imageWidth = columnWidthFF;
				if(fastTypeIconView.getVisibility() != View.VISIBLE) {
					convertView.setVisibility(View.GONE);
				}
				convertView.getY();
				// Grid thumbnails are requested through ThumbnailCache, keyed by URL, and not
				// through the background thread used in list mode.
				if(resource instanceof RepositoryResource && AppPreferences.isUseThumbnail(context)) {
                    fastTypeIconView.setProgressBar(thumbnailProgress);

                    AbstBitmapCache bitmapCache = ThumbnailCache.getInstance(((RepositoryResourceThumbnailListAdapter)this).activity.getResources().getConfiguration());
					RepositoryResource repositoryResource = (RepositoryResource) resource;

					// The key joins the thumbnail path with getlFilename. The list branch uses
					// getsFilename, so the two modes cache different files.
					String urlString = repositoryResource.getThumbnailPath()+"/"+repositoryResource.getlFilename();
                    // Records URL, view and resource in static maps keyed by adapter position. A
                    // recycled position overwrites its earlier entry.
                    RepositoryResourceThumbnailListFragment.thumbnailUrlListByPosition.put(position, urlString);
                    RepositoryResourceThumbnailListFragment.thumbnailViewListByPosition.put(position, fastTypeIconView);
                    RepositoryResourceThumbnailListFragment.thumbnailResourceListByPosition.put(position, (RepositoryResource)resource);

                    // Video and document thumbnails get a small overlay icon with the resource's
                    // type icon, so they are told apart from plain images.
                    String extention_ = urlString.substring(urlString.lastIndexOf(".")+1, urlString.length());
                    if(isVideo(extention_) || isDocument(extention_)) {
                        smallTypeIcon.setImageResource(resource.getIconId());
                        smallTypeIcon.setVisibility(View.VISIBLE);
                    } else {
                        smallTypeIcon.setVisibility(View.GONE);
                    }

                    bitmapCache.getBitmap(urlString);

					// Scrolls the grid back to the image last shown in the large viewer. It fires
					// when the viewer position is set (not -1), and either this row is that
					// position while initScrollFlag is false, or the viewer is at 0 and this row
					// is 1.
					if(LargeThumbnailViewFragment.position != -1 &&
                            (
                                (position == LargeThumbnailViewFragment.position && !RepositoryResourceThumbnailListFragment.initScrollFlag) ||
                                (LargeThumbnailViewFragment.position == 0 && position == 1)
                            )
                    ) {
						((RepositoryResourceThumbnailListFragment)fragment).thumbnailScroll(exceptDocumentFileList.getExceptPosition(LargeThumbnailViewFragment.position), convertView);
					}
				}
			}
		} else {
			// Set when a cached or already loaded thumbnail is shown
			boolean thumbnailShown = false;
			// List layout: a thumbnail already held in BitmapCache, or as bytes on the resource,
			// is shown at once. Otherwise the type icon is shown and a download may start.
			if (resource instanceof RepositoryResource && AppPreferences.isUseThumbnail(context)) {
				RepositoryResource repositoryResource = (RepositoryResource) resource;
                String movieExtention = repositoryResource.getPath();
                isVideo(movieExtention.substring(movieExtention.lastIndexOf(".")+1, movieExtention.length()));

				// The cache key is thumbnail path + "/" + getsFilename. It is the same key the
				// download thread below writes, so a finished download is found here on later
				// binds.
				if(BitmapCache.getInstance().getBitmap(repositoryResource.getThumbnailPath()+"/"+repositoryResource.getsFilename()) != null &&
						BitmapCache.getInstance().getBitmap(repositoryResource.getThumbnailPath()+"/"+repositoryResource.getsFilename()).length > 0 ) {

					Bitmap temporary_bmp = loadSavedSizeBitmap(thumbnailMaxSize, BitmapCache.getInstance().getBitmap(repositoryResource.getThumbnailPath()+"/"+repositoryResource.getsFilename()));

                    fastTypeIconView.setBitmapSmall(temporary_bmp);
                    fastTypeIconView.showCanvas();
                    thumbnailShown = true;

				} else {
					// The empty array placed before a download starts has length 0, so it is
					// skipped here and the row keeps its type icon.
					if (repositoryResource.getThumbnailData() != null && repositoryResource.getThumbnailData().length > 0) {
                        Bitmap temporary_bmp = loadSavedSizeBitmap(thumbnailMaxSize, repositoryResource.getThumbnailData());
                        fastTypeIconView.setBitmapSmall(temporary_bmp);
                        fastTypeIconView.showCanvas();
                        thumbnailShown = true;
					}
				}
			}
			// Without a thumbnail, a positive icon id shows the type icon. Any other id shows the
			// progress spinner instead.
			if (!thumbnailShown) {
				if (resource.getIconId() > 0) {
					progressIcon.setVisibility(View.GONE);
					fastTypeIconView.setVisibility(View.VISIBLE);
	                fastTypeIconView.customSetImageResource(resource.getIconId());
	                fastTypeIconView.showCanvas();
				} else {
					fastTypeIconView.setVisibility(View.GONE);
					progressIcon.setVisibility(View.VISIBLE);
				}
				if (resource instanceof RepositoryResource) {
					resource.getPosition();
					
					final RepositoryResource repositoryResource = (RepositoryResource)resource;
					// Created during getContentView on the UI thread, so the runnables posted from
					// the download thread run there.
					final Handler handler = new Handler();
		
					// A download starts only when the resource has a thumbnail (getThumbnail is
					// not -1) and no data yet. Because failures leave a non-null empty array, each
					// resource is fetched at most once unless its data is reset to null.
					if(repositoryResource.getThumbnail() != -1 && repositoryResource.getThumbnailData() == null) {
						if(AppPreferences.isUseThumbnail(context)) {
							new Thread() {
								public void run() {
									// An empty array is stored before the download starts so that
									// the null check above fails on the next getView call and the
									// same thumbnail is not fetched twice while this thread runs.
									repositoryResource.setThumbnailData(new byte[0]);
		
									// getFile starts its 404 retry wait at 100 ms. Its result
									// replaces the empty placeholder.
									repositoryResource.setThumbnailData(getFile(repositoryResource.getFm(), repositoryResource.getThumbnailPath(), repositoryResource.getsFilename(), 100));
		
									if(repositoryResource.getThumbnailData() != null && repositoryResource.getThumbnailData().length > 0) {
										// Stores the bytes under the key the list branch reads, so
										// rebinding this row later decodes from the cache without
										// a new request.
										BitmapCache.getInstance().putBitmap(repositoryResource.getThumbnailPath()+"/"+repositoryResource.getsFilename(), repositoryResource.getThumbnailData());
										
										// Decoded on the background thread, so the UI thread only
										// receives a finished bitmap.
										final Bitmap bm = loadSavedSizeBitmap(thumbnailMaxSize, repositoryResource.getThumbnailData());
										
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												// Views are recycled while the download runs. If the
												// keyed tag no longer points at this resource, the
												// view now shows another row, and the bitmap is
												// dropped.
												if (fastTypeIconView.getTag(R.id.type_icon) != repositoryResource) {
													return;
												}
												fastTypeIconView.setBitmap(bm);
												fastTypeIconView.showCanvas();
											}
										});
									}
								}
							}.start();
						}
					}
				}
			}
		
			
			// In select mode the select icon reflects the item's selected flag, selected rows get
			// the blue highlight, and the menu icon stays hidden.
			if (isSelectMode()) {
				selectIcon.setVisibility(View.VISIBLE);
				setCheckDrawable(selectIcon, item.isSelected());
				if (item.isSelected()) {
					convertView.setBackgroundColor(context.getResources().getColor(
							R.color.holo_blue_transparent));
				} else if (item.isSelected()) {
					convertView.setBackgroundColor(context.getResources().getColor(
							android.R.color.transparent));
				}
				menuIcon.setVisibility(View.GONE);
			} else {

				// Repeats the icon or spinner choice from above, so a type icon hidden earlier in
				// this bind is shown again when the resource has an icon id.
				if (resource.getIconId() > 0) {
					progressIcon.setVisibility(View.GONE);
					fastTypeIconView.setVisibility(View.VISIBLE);
				} else {
					fastTypeIconView.setVisibility(View.GONE);
					progressIcon.setVisibility(View.VISIBLE);
				}

				// Outside select mode, each rebind clears the item's selected flag and the
				// highlight.
				convertView.setBackgroundColor(context.getResources().getColor(
						android.R.color.transparent));
				selectIcon.setVisibility(View.GONE);
				setCheckDrawable(selectIcon, false);
				item.setSelected(false);

				// Special directories never show a menu icon or take edit-mode taps.
				if (resource.isSpecialDirectory()) {
					menuIcon.setVisibility(View.GONE);
				} else {
					if (isEditMode()) {
						// In edit mode a tap on the icon reaches onClick's type_icon branch and
						// toggles the check. The position is kept as a string tag, which onClick
						// parses back.
						fastTypeIconView.setOnClickListener(this);
						fastTypeIconView.setTag(Integer.toString(position));
						if (item.isChecked()) {
							convertView.setBackgroundColor(context.getResources().getColor(
									R.color.holo_blue_transparent));
						} else if (!item.isChecked()) {
							convertView.setBackgroundColor(context.getResources().getColor(
									android.R.color.transparent));
						}
						menuIcon.setVisibility(View.GONE);
					} else {
						// An icon id of 0 hides the menu. The folder and thumbnail adapters leave
						// it hidden from the earlier default, and other adapters show it.
						if (resource.getIconId() == 0) {
							menuIcon.setVisibility(View.GONE);
						} else if (this instanceof RepositoryResourceFolderListAdapter 
                                || this instanceof RepositoryResourceThumbnailListAdapter) {
							//Do not do anything
						} else {
							menuIcon.setVisibility(View.VISIBLE);
						}
	
						// The position tag lets onClick find the row's item. This relies on the
						// item list order staying the same until the tap.
						menuIcon.setOnClickListener(this);
						menuIcon.setTag(Integer.toString(position));
					}
				}
			}
		}

		// Folder lists show only names, whichever branch above ran.
		if(this instanceof RepositoryResourceFolderListAdapter) {
			modTimeText.setVisibility(View.GONE);
			sizeText.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Picks the layout by header type. Any other header type gets null.
	 */
	@Override
	protected View getHeaderView(final int position, View view, final ViewGroup parent, IRowItem item) {
		View v = null;
		if (item instanceof SortHeader) {
			v = createSortHeaderView(position, view, parent, item);
		} else if (item instanceof UpHeader) {
			v = createUpHeaderView(position, view, parent, item);
		} else if (item instanceof MakeDirHeader) {
			v = inflater.inflate(R.layout.view_resource_item_header_create_folder, parent, false);
		} else if (item instanceof ShowServerSettingsHeader) {
			v = inflater.inflate(R.layout.view_resource_item_header_show_server_settings, parent, false);
		}
		return v;
	}

	/**
	 * Always inflates a new view and ignores the recycled one. Only the tab of the current order
	 * gets an ascending or descending label; the other tabs keep the layout's text, which onClick
	 * reads to choose the next order.
	 */
	private View createSortHeaderView(final int position, View view, final ViewGroup parent, IRowItem item) {
		// View map
		View convertView = inflater.inflate(R.layout.view_resource_item_header_sort, parent, false);
		// item view finding
		TextView nameTab = (TextView) convertView.findViewById(R.id.sort_name_btn);
		TextView sizeTab = (TextView) convertView.findViewById(R.id.sort_size_btn);
		TextView modTimeTab = (TextView) convertView.findViewById(R.id.sort_date_btn);
		TextView kindTab = (TextView) convertView.findViewById(R.id.sort_kind_btn);

		nameTab.setOnClickListener(this);
		sizeTab.setOnClickListener(this);
		modTimeTab.setOnClickListener(this);
		kindTab.setOnClickListener(this);

		if (sortOrder == SortOrder.SORT_BY_NAME_ASC) {
			nameTab.setText(R.string.sort_name_asc);
		} else if (sortOrder == SortOrder.SORT_BY_NAME_DESC) {
			nameTab.setText(R.string.sort_name_desc);
		} else if (sortOrder == SortOrder.SORT_BY_SIZE_ASC) {
			sizeTab.setText(R.string.sort_size_asc);
		} else if (sortOrder == SortOrder.SORT_BY_SIZE_DESC) {
			sizeTab.setText(R.string.sort_size_desc);
		} else if (sortOrder == SortOrder.SORT_BY_DATE_ASC) {
			modTimeTab.setText(R.string.sort_date_asc);
		} else if (sortOrder == SortOrder.SORT_BY_DATE_DESC) {
			modTimeTab.setText(R.string.sort_date_desc);
		} else if (sortOrder == SortOrder.SORT_BY_KIND_ASC) {
			kindTab.setText(R.string.sort_kind_asc);
		} else if (sortOrder == SortOrder.SORT_BY_KIND_DESC) {
			kindTab.setText(R.string.sort_kind_desc);
		}

		return convertView;
	}

	/**
	 * At the top level the up row leads back to the server list. Deeper down it goes to the parent
	 * folder.
	 */
	private View createUpHeaderView(final int position, View view, final ViewGroup parent, IRowItem item) {
		// View map
		View convertView = inflater.inflate(R.layout.view_resource_item_header_up, parent, false);
		// item view finding
		TextView nameText = (TextView) convertView.findViewById(R.id.name);
		if (isTop()) {
			nameText.setText(R.string.server_list);
		} else {
			nameText.setText(R.string.go_parent);
		}

		return convertView;
	}

	/**
	 * Get resource list
	 * 
	 * @return resource list
	 */
	public ArrayList<IResource> getResourceList() {
		return resourceList;
	}

	/**
	 * Get the resource name list
	 * 
	 * @return resource name list
	 */
	public ArrayList<String> getResourceNameList() {
		// Returns an empty list, not null, when no resource list has been set.
		ArrayList<String> resourceNameList = new ArrayList<String>();
		ArrayList<IResource> resourceList = getResourceList();
		if (resourceList != null) {
			for (IResource resource : resourceList) {
				resourceNameList.add(resource.getName());
			}
		}
		return resourceNameList;
	}

	/**
	 * Set resource list
	 * 
	 * @param resourceList
	 *            resource list
	 */
	public void setResourceList(
			ArrayList<IResource> resourceList) {

		// Without an explicit order, lists are sorted by name ascending.
		setResourceList(resourceList, SortUtils.SortOrder.SORT_BY_NAME_ASC);
	}

	/**
	 * Set resource list
	 * 
	 * @param resourceList
	 *            resource list
	 * @param sortOrder
	 *            sort order
	 */
	public void setResourceList(
			ArrayList<IResource> resourceList, SortOrder sortOrder) {

		// Keeps the caller's list object, so later changes to that list, including onDestroy
		// clearing it, affect both.
		this.resourceList = resourceList;
		// Sorting runs before the thumbnail lists are built, so those lists follow the sorted
		// order.
		sort(sortOrder);

		// New lists each time, so entries from an earlier resource list never remain.
		thumbnailItemList = new ThumbnailItemList();
		exceptDocumentFileList = new ThumbnailItemList();
		composeThumbnailList();

	}

	/**
	 * Adds, in list order, each RepositoryResource whose getThumbnail() value is 0x00 or 0x01.
	 * Other resources are skipped. It is protected, so subclasses can change the selection.
	 */
	protected void composeThumbnailList() {

		for(int i=0;i < resourceList.size();i++) {

			IResource resource = resourceList.get(i);
			if (resource instanceof RepositoryResource) {
				RepositoryResource repositoryResource = (RepositoryResource)resource;
				if(repositoryResource.getThumbnail() == 0x00 || repositoryResource.getThumbnail() == 0x01) {
					thumbnailItemList.addItem(repositoryResource);
				}
			}
		}
	}

	/**
	 * Performed to sort resource list
	 * 
	 * @param sortOrder
	 *            sort order
	 */
	public void sort(SortOrder sortOrder) {
		// The stored order drives the labels the sort header shows.
		this.sortOrder = sortOrder;
		// Sorting by name first and then by the requested order leaves ties in size, date or kind
		// in name order, provided the second sort is stable.
		SortUtils.sortResourceArray(resourceList, SortUtils.SortOrder.SORT_BY_NAME_ASC);
		SortUtils.sortResourceArray(resourceList, sortOrder);
		composeList();
	}

	/**
	 * Configure the list from separate list item header
	 */
	public void composeList() {
		// Exactly one header comes before the resources, so resourceList index i is item position
		// i + 1.
		itemList.clear();
		// Below the top level the first row offers folder creation. At the top it offers the
		// server settings.
		if (!isTop()) {
			itemList.add(new MakeDirHeader());
		} else {
			itemList.add(new ShowServerSettingsHeader());
		}

		for (IResource resource : resourceList) {
			itemList.add(resource);
		}

		// Visible rows are rebound through getContentView and getHeaderView.
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.menu_icon) {
			if (menuListener != null) {
				// The tag holds the row position as a string, set when the row was bound.
				int position = Integer.parseInt((String) v.getTag());
				// In edit mode, tapping a row's menu checks that row if needed and then passes
				// every checked item, not only the tapped one.
				if (isEditMode()) {
					if (!((IRowItem) getItem(position)).isChecked()) {
						// Conduct a check
						toggleItemChecked(position);
					}
					ArrayList<IRowItem> checkedItemList = getCheckedItemList();
					menuListener.onMenuIconClick(checkedItemList);
				} else {
					// Outside edit mode the listener receives a list with only the tapped item.
					Object obj = getItem(position);
					if (obj instanceof IRowItem) {
						ArrayList<IRowItem> arrayList = new ArrayList<IRowItem>();
						arrayList.add((IRowItem) obj);
						menuListener.onMenuIconClick(arrayList);
					}
				}
			}
		} else if (id == R.id.sort_name_btn || id == R.id.sort_size_btn
				|| id == R.id.sort_date_btn || id == R.id.sort_kind_btn) {
			if (sortListener != null) {
				// The tab's current text encodes its state, and getSortOrderFromStr turns it into
				// the next order.
				String currentValue = (String) ((TextView) v).getText();
				SortOrder sortOrder = getSortOrderFromStr(currentValue);
				sortListener.onSortItemClick(sortOrder);
			}
		} else if(id == R.id.action_edit_right) {
			ArrayList<IRowItem> arrayList = new ArrayList<IRowItem>();
			arrayList.add(new MenuResource());
			menuListener.onMenuIconClick(arrayList);
		}else if(id == R.id.type_icon) {
            int position = Integer.parseInt((String) v.getTag());
            if (isEditMode()) {
                toggleItemChecked(position);
            }
		}
	}

	/**
	 * Passes the field order, which is separate from the sortOrder that sort() updates.
	 */
	public void ReSort() {
		sortListener.onSortItemClick(order);		
	}
	
	/**
	 * Each tab toggles. A neutral or descending label gives ascending, and an ascending label
	 * gives descending. Example: a name tab showing sort_name_asc gives SORT_BY_NAME_DESC. Text
	 * matching no label falls back to SORT_BY_NAME_ASC.
	 */
	protected SortOrder getSortOrderFromStr(String currentValue) {
		SortOrder newOrder = SortUtils.SortOrder.SORT_BY_NAME_ASC;
		if (currentValue.equals(context.getString(R.string.sort_name))
				|| currentValue.equals(context
						.getString(R.string.sort_name_desc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_NAME_ASC;
		} else if (currentValue.equals(context
				.getString(R.string.sort_name_asc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_NAME_DESC;
		} else if (currentValue.equals(context.getString(R.string.sort_size))
				|| currentValue.equals(context
						.getString(R.string.sort_size_desc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_SIZE_ASC;
		} else if (currentValue.equals(context
				.getString(R.string.sort_size_asc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_SIZE_DESC;
		} else if (currentValue.equals(context.getString(R.string.sort_date))
				|| currentValue.equals(context
						.getString(R.string.sort_date_desc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_DATE_ASC;
		} else if (currentValue.equals(context
				.getString(R.string.sort_date_asc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_DATE_DESC;
		} else if (currentValue.equals(context.getString(R.string.sort_kind))
				|| currentValue.equals(context
						.getString(R.string.sort_kind_desc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_KIND_ASC;
		} else if (currentValue
				.equals(context.getString(R.string.sort_kind_asc))) {
			newOrder = SortUtils.SortOrder.SORT_BY_KIND_DESC;
		}
		return newOrder;
	}

	/**
	 * Missing progress and size extras default to -1. The resource is null when no row matches the
	 * path, and the abstract hook must handle that. Holding itemList stops the lookup and update
	 * from overlapping another progress update.
	 */
	public void setDownloadResourceProgress(Intent intent) {
		synchronized (itemList) {
			String path = intent.getStringExtra("path");
			float progress = intent.getFloatExtra("progress",
					-1);
			long filesize = intent.getLongExtra("size", -1);
			IResource resource = getResource(path);
			setDownloadResourceProgress(resource, progress, filesize, path);
			notifyDataSetChanged();
		}
	}

	protected abstract void setDownloadResourceProgress(IResource resource,
			float progress, long filesize, String path);

	public void setUploadResourceProgress(Intent intent) {
		synchronized (itemList) {
			String path = intent.getStringExtra("path");
			float progress = intent.getFloatExtra("progress",
					-1);
			long filesize = intent.getLongExtra("size", -1);
			IResource resource = getResource(path);
			setUploadResourceProgress(resource, progress, filesize, path);
			notifyDataSetChanged();
		}
	}

	protected abstract void setUploadResourceProgress(IResource resource,
			float progress, long filesize, String path);

	/**
	 * Linear scan that skips header rows and returns the first exact path match, or null. Java
	 * monitors are reentrant, so calling it while the progress methods hold itemList does not
	 * block.
	 */
	protected IResource getResource(String path) {
		synchronized (itemList) {
			for (IRowItem item : itemList) {
				if (!(item instanceof IResource)) {
					continue;
				}
				IResource resource = (IResource) item;
				if (resource.getPath().equals(path)) {
					return resource;
				}
			}
			return null;
		}
	}
	
	/**
	 * Runs on a per-row background thread. Locking on the adapter lets only one thumbnail download
	 * per adapter run at a time, though sleep's wait releases that lock while a retry waits.
	 */
	public byte[] getFile(
            FileManager fm, String dirPath, String name, int sleepTime) {
        
        synchronized(this) {
            
            try {
            
                String contentlength_string = "Content-Length:".toLowerCase();
                
                HashMap<String, String> hashmap = new HashMap<String, String>();
                // Requests the thumbnail by adding the X-NG-GET-THUMBNAIL header with an empty
                // value to the GET.
                hashmap.put("X-NG-GET-THUMBNAIL", "");
                HttpResponse res = fm.getMethod(dirPath, name, null, hashmap);
                
                Header headers[] = res.getAllHeaders();
                
                for (int i=0; i<headers.length; i++) {
                    String header = headers[i].toString().toLowerCase().trim();
                    
                    int idx = header.indexOf(contentlength_string);
                    
                    if (idx != -1) {
                        Long.parseLong(header.replace(contentlength_string, "").replaceAll(" ", ""));
                    }
                }
                
                
                // ファイルを書き込む
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // The whole body is read into memory, which suits small thumbnails.
                InputStream is = res.getEntity().getContent();
                DataInputStream dis = new DataInputStream(is);
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(bao));
                
                byte[] buffer = new byte[8192];
                
                int len1 = 0;
                
                // Copies in 8 KB chunks and checks for interruption between chunks. An interrupt
                // throws, the general catch below handles it, and the method returns an empty
                // array.
                while ((len1 = dis.read(buffer)) != -1) {
                    
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    
                    dos.write(buffer, 0, len1);
                }
                
                // Closing the data stream flushes its buffer into bao. Without it, the last
                // buffered bytes would be missing from toByteArray.
                dis.close();
                dos.close();
                
                bao.close();

                return bao.toByteArray();
                
            } catch(HttpClientException e) {
                // On 404 it waits and retries with double the wait. From 100 ms it waits 100, 200,
                // 400, 800 and 1600 ms. The call at 3200 returns null, and each outer level then
                // returns an empty array, so the first caller gets an empty array after six
                // requests.
                if (e.getNumber() == 404) {
                	// The server may not have generated the thumbnail yet, so retry with a doubled wait
                	if(sleepTime > 1600) {
                		return null;
                	}
                	sleep(sleepTime);
                	byte[] retried = getFile(fm, dirPath, name, sleepTime*2);
                	if (retried != null) {
                		return retried;
                	}
                }
            } catch (Exception e) {
            }
            // Every other failure, including non-404 HTTP errors, also gives an empty array. The
            // caller keeps it, so that thumbnail is not requested again.
            return new byte[]{};

        }
        
    }


    /**
     * Does nothing for a null or non-streaming entity. Otherwise it closes the content stream so
     * the connection can be released.
     */
    public static void consume(final HttpEntity paramHttpEntity)
            throws IOException {
        if (paramHttpEntity == null) {
            return;
        }
        if (paramHttpEntity.isStreaming()) {
            final InputStream localInputStream = paramHttpEntity.getContent();
            if (localInputStream != null) {
                localInputStream.close();
            }
        }
    }
    /**
     * Waits for the given time
     * 
     * @param msec
     *            waiting time
     */
    public synchronized void sleep(long msec) {
        // wait must hold the monitor, which the synchronized method provides. It returns after the
        // time, on notify, or on interrupt, and the interrupt is swallowed.
        try {
            wait(msec);
        } catch (InterruptedException e) {
        }
    }

}
