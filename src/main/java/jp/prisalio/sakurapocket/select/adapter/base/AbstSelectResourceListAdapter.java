/*
 * Base list adapter for the select screens. setResourceList sorts the given resources with the
 * stored order and copies them into itemList, then notifies the view. Each row shows a name, a
 * formatted date and, for files, a size; for shared folders whose isOwner is false the name also
 * carries the owner. For the two repository adapter types, thumbnails come from BitmapCache first,
 * then from data already on the resource. Failing both, a background thread fetches the thumbnail
 * and posts it back to the row.
 */
package jp.prisalio.sakurapocket.select.adapter.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.BitmapCache;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.adapter.SelectRepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.select.adapter.SelectUploadRepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.util.sort.SortUtils;
import jp.prisalio.sakurapocket.widget.view.FastView;

public abstract class AbstSelectResourceListAdapter extends AbstListAdapter implements android.view.View.OnClickListener {
	/**
	 * Held by reference as passed to setResourceList. sort reorders it in place, and composeList
	 * copies it into itemList, which is what the rows display.
	 */
	protected ArrayList<IResource> resourceList;
	protected SortUtils.SortOrder sortOrder = SortUtils.SortOrder.SORT_BY_NAME_ASC;
	/**
	 * Public and static, so a change affects every adapter; loadSavedSizeBitmap uses it as the
	 * limit for the longer side.
	 */
	public static int thumbnailMaxSize = 1000;//サムネ表示の最大サイズ

	public AbstSelectResourceListAdapter(Context context) {
		super(context);
	}

	/**
	 * This clears the caller's own list, since the reference is stored directly. Afterwards sort
	 * and composeList must not run, because both read resourceList.
	 */
	@Override
	public void onDestroy() {
		sortOrder = null;
		
		if(resourceList != null) {
			resourceList.clear();
			resourceList = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected View getContentView(int position, View layout, ViewGroup parent,
			IRowItem item) {
		if(layout == null || layout.findViewById(R.id.mod_time) == null) {
			layout = inflater.inflate(R.layout.view_resource_item_content, parent, false);
		}
		layout.setBackgroundColor(context.getResources()
		.getColor(android.R.color.transparent));
		
		
		IResource resource = (IResource)item;

		TextView name = (TextView)layout.findViewById(R.id.name);
		TextView modTime = (TextView)layout.findViewById(R.id.mod_time);
		TextView size = (TextView)layout.findViewById(R.id.size);
		final FastView typeIcon = (FastView)layout.findViewById(R.id.type_icon);
		// Tags the icon with its resource so that the background thumbnail task can tell whether
		// the row was rebound to another item before it draws.
		typeIcon.setTag(R.id.type_icon, resource);
		
		(layout.findViewById(R.id.menu_icon)).setVisibility(View.GONE);

		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setSingleLine(true);
		String extension = "";
		
		if (resource.getPath().lastIndexOf(".") != -1) {
			extension = resource.getPath().substring(resource.getPath().lastIndexOf(".")+1, resource.getPath().length());
		}

		boolean flagRepository = (resource instanceof RepositoryResource);
		
		if(flagRepository) {
			RepositoryResource repRes = (RepositoryResource)resource;
			
			// The owner's full name is preferred, with the owner id used when the full name is
			// null or empty, for example "Docs(owner)".
			if(repRes.isShareFolder() && !repRes.isOwner()) {
				String shareOwnerName = repRes.getShareOwnerFullName();
				
				if(shareOwnerName == null || shareOwnerName.length() == 0) {
					shareOwnerName = repRes.getShareOwner();
				}
				
				name.setText(repRes.getName() + "(" + shareOwnerName + ")");
			}
			else {
				name.setText(repRes.getName());
			}
		}
		else {
			name.setText(resource.getName());
		}
		
		if (resource.getModTime() != 0) {
			modTime.setText(StringUtils.dateFormat(resource.getModTime()));
		}
			
		if(!resource.isDirectory()){
			size.setText(StringUtils.sizeFormat(resource.getSize()));
			size.setVisibility(View.VISIBLE);
		}
			
		else{
			size.setText("");
			size.setVisibility(View.GONE);
		}
			
		
		// リポジトリ側のアダプタのみサムネイルを扱う
		if (this instanceof SelectRepositoryResourceListAdapter || this instanceof SelectUploadRepositoryResourceListAdapter) {
			boolean thumbnailShown = false;
			
			if(flagRepository && AppPreferences.isUseThumbnail(context)) {
				final RepositoryResource rResource = (RepositoryResource)resource;
				String ext = resource.getPath();
				ext = ext.substring(ext.lastIndexOf(".") + 1, ext.length());
				
				// キャッシュ済みのサムネイルがあれば表示
				if((BitmapCache.getInstance().getBitmap(rResource.getThumbnailPath() + "/" + rResource.getsFilename()) != null)
				&& (BitmapCache.getInstance().getBitmap(rResource.getThumbnailPath() + "/" + rResource.getsFilename()).length > 0)
				){
					typeIcon.setBitmapSmall(loadSavedSizeBitmap(thumbnailMaxSize, BitmapCache.getInstance().getBitmap(rResource.getThumbnailPath() + "/" + rResource.getsFilename())));
					typeIcon.showCanvas();
					thumbnailShown = true;
				}
				else if ((rResource.getThumbnailData() != null && rResource.getThumbnailData().length > 0)){
					typeIcon.setBitmapSmall(loadSavedSizeBitmap(thumbnailMaxSize, rResource.getThumbnailData()));
					typeIcon.showCanvas();
					thumbnailShown = true;
				}
			}
			
			// サムネイルが無ければアイコンを表示し、別スレッドでサムネイルを取得する
			if(!thumbnailShown) {
				if(resource.getIconId() > 0) {
					typeIcon.setVisibility(View.VISIBLE);
					typeIcon.customSetImageResource(resource.getIconId());
					typeIcon.showCanvas();
				}
				else {
					typeIcon.setVisibility(View.GONE);
				}
				
				if(flagRepository) {
					resource.getPosition();
					final RepositoryResource rResource = (RepositoryResource)resource;
					// Bound to the thread running getContentView, so the fetched bitmap is drawn
					// back on that thread.
					final Handler handler = new Handler();
					
					/* サムネイルの処理 */
					if((rResource.getThumbnail() != -1) && rResource.getThumbnailData() == null && AppPreferences.isUseThumbnail(context)) {
						new Thread() {
							@Override
							public void run() {
								rResource.setThumbnailData(new byte[0]);
								rResource.setThumbnailData(getFile(rResource.getFm(), rResource.getThumbnailPath(), rResource.getsFilename(), 100));
								
								if(rResource.getThumbnailData() != null && rResource.getThumbnailData().length > 0) {
									BitmapCache.getInstance().putBitmap(rResource.getThumbnailPath() + "/" + rResource.getsFilename(), rResource.getThumbnailData());
									final Bitmap bm = loadSavedSizeBitmap(thumbnailMaxSize, rResource.getThumbnailData());
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Skips drawing if the row's tag now points to another
											// resource.
											if (typeIcon.getTag(R.id.type_icon) != rResource) {
												return;
											}
											typeIcon.setBitmap(bm);
											typeIcon.showCanvas();
										}
									});
								}
							}
						}.start();
					}
				}
			}
			
			// Final visibility depends only on getIconId, whichever branch ran above.
			if(resource.getIconId() > 0) {
				typeIcon.setVisibility(View.VISIBLE);
			}
			else {
				typeIcon.setVisibility(View.GONE);
			}
			
			layout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			item.setSelected(false);
		}
		return layout;
	}
	
	/**
	 * Decodes in two passes: the first reads only the size, and the second samples down when the
	 * longer side exceeds i. For a 3000x2000 image with i = 1000, inSampleSize is 3000/1000+1 = 4,
	 * giving about 750x500. An image whose longer side is at most i decodes at full size.
	 */
	public static Bitmap loadSavedSizeBitmap(int i, byte[] data) {
		int maxRectSize = i;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int width = options.outWidth;
		int height = options.outHeight;
		
		if(maxRectSize < Math.max(width, height)) {
			options.inSampleSize = Math.max(width, height) / maxRectSize + 1;
		}

		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
	
	/**
	 * Fetches a thumbnail with an extra request header and reads the whole body into memory, one
	 * call at a time per adapter. On a 404 it retries with the delay doubled each time: starting
	 * at 100 it waits 100, 200, 400, 800 and 1600 ms, and the call made with 3200 returns null if
	 * it also gets a 404. Any other failure, including an interrupt, returns an empty array.
	 */
	public byte[] getFile(FileManager fm, String repositoryThumbnail, String thumbnail, int retryTime) {
		try {
			synchronized(this) {
				HashMap<String, String> headers = new HashMap<String, String>();
				HttpResponse res = null;
				headers.put("X-NG-GET-THUMBNAIL","");
				res = fm.getMethod(repositoryThumbnail, thumbnail, null, headers);
				long len = 0;
				Header[] list = res.getAllHeaders();

				for (int i = 0; i < list.length; i++) {
					String str = list[i].toString().toLowerCase().trim();
					String match = "Content-Length:".toLowerCase();

					if (str.indexOf(match) != -1) {
						str = str.replace(match, "").replaceAll(" ", "");
						len = Long.parseLong(str);
					}
				}

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataInputStream dis = new DataInputStream(res.getEntity().getContent());
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os));
				int read = 0;
				byte[] buffer = new byte[8192];
				long startTime = System.currentTimeMillis();
				long endTime = startTime;

				for(;;) {
					read = dis.read(buffer);

					if(-1 != read){
						// Thread.interrupted clears the flag, and the InterruptedException is
						// caught below, giving an empty result.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						dos.write(buffer, 0, read);

						endTime = System.currentTimeMillis();
					}
					else {
						break;
					}
				}

				dis.close();

				dos.close();

				os.close();

				byte[] responseData = os.toByteArray();
				
				return responseData;
			}
		}
		catch(HttpClientException hce) {
			// サムネイルの取得が間に合わない場合は404が返るのでリトライする
			if(hce.getNumber() == 404) {
				if(retryTime > 1600) {
					return null;
				}
				sleep(retryTime);
				return getFile(fm, repositoryThumbnail, thumbnail, retryTime * 2);
			}
		}
		catch(Exception e) {}
		return new byte[0];
	}
	
	/**
	 * wait releases this adapter's monitor, so other fetches can take the lock during the delay;
	 * an interrupt just ends the wait early.
	 */
	public synchronized void sleep(long msec) {
	    try {
	        wait(msec);
	    } catch (InterruptedException e) {
	    }
	}
	
	public ArrayList<IResource> getResourceList() {
		return resourceList;
	}

	public ArrayList<String> getResourceNameList() {
		ArrayList<String> resourceNameList = new ArrayList<String>();
		ArrayList<IResource> resList = getResourceList();

		if(resList != null) {
			for(IResource resource: resList) {
				resourceNameList.add(resource.getName());
			}
		}

		return resourceNameList;
	}

	/**
	 * Sorts with the stored order, name ascending unless sort was called, and rebuilds the rows.
	 */
	public void setResourceList(ArrayList<IResource> resourceList) {
		this.resourceList = resourceList;
		sort(sortOrder);
	}
	
	/**
	 * Keeps the order for later setResourceList calls; resourceList must not be null.
	 */
	public void sort(SortUtils.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
		
		SortUtils.sortResourceArray(resourceList, sortOrder);
		composeList();
	}

	/**
	 * Copies without filtering; subclasses override this to drop entries.
	 */
	public void composeList() {
		itemList.clear();

		for(IResource resource : resourceList) {
			itemList.add(resource);
		}

		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		
	}
}
