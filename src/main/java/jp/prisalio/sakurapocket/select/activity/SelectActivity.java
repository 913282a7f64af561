/*
 * Takes files shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE and passes their
 * folder and file names, as an upload event, to the manage fragment in the content area. onCreate
 * only captures the shared URIs. The work runs in onResume, or after passcode entry when a
 * passcode is stored: it shows the fragment, then runs startUpload and startMultiUpload. Content
 * URIs are first copied into a local cache file so that a filesystem path exists. Each start
 * method clears its URI field after use, and the activity finishes whenever it is paused.
 */
package jp.prisalio.sakurapocket.select.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.activity.base.AbstSelectActivity;
import jp.prisalio.sakurapocket.select.fragment.SelectManageFragment;
import jp.prisalio.sakurapocket.select.fragment.UploadSelectTopFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEvent;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.LocalFolderUtils;
import jp.prisalio.sakurapocket.util.PathUtils;

public class SelectActivity extends AbstSelectActivity {
	/**
	 * The single shared item from ACTION_SEND. It is null when the intent carried none or once
	 * startUpload has handled it.
	 */
	private Uri uri = null;
	/**
	 * The items from ACTION_SEND_MULTIPLE. They are null when absent or once handled.
	 */
	private ArrayList<Uri> multiUri = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 共有を受け取る
		if(Intent.ACTION_SEND.equals(getIntent().getAction())
				&& getIntent().hasExtra(Intent.EXTRA_STREAM)){
		    Bundle extras = getIntent().getExtras();
		    uri = (Uri)extras.get(Intent.EXTRA_STREAM);
		}else if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())){
			multiUri = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// When a passcode is stored, these steps wait for onInputPasscode, which runs the same
		// three. The fragment is started first because both upload methods look it up in the
		// content area.
		if (!isPasscodeInputNeeded(this)) {
			initFragment();
			startUpload();
			startMultiUpload();
		}
	}
	@Override
	public void startPasscodeInputFragment() {
		if (isPasscodeInputNeeded(this)) {
			super.startPasscodeInputFragment();
		}
	}
	@Override
	protected void onInputPasscode() {
		super.onInputPasscode();
		initFragment();
		startUpload();
		startMultiUpload();
	}
	@Override
	public boolean isPasscodeInputNeeded(final Context c) {
		// Any stored passcode turns the passcode step on; only a null value turns it off.
		return AppPreferences.getPasscode(c) != null;
	}
	public void startMultiUpload() {
		// 共有ボタンを押してきた場合
		if(multiUri!=null){	
			// Three parallel arrays, indexed like multiUri, hold each item's full local path,
			// parent folder and file name.
			String uriPaths[] = new String[multiUri.size()];
			String paths[] = new String[multiUri.size()];
			String resourceNames[] = new String[multiUri.size()];
			LocalFolderUtils.cacheOut(getApplicationContext(), multiUri.size());
			for(int i=0;i<multiUri.size();i++){
				Uri tmp = multiUri.get(i);
				if(tmp.toString().startsWith("file://")){
					uriPaths[i] = tmp.getPath();
					paths[i] = PathUtils.getResourcePath(uriPaths[i]);
					resourceNames[i] = PathUtils.getResourceName(uriPaths[i]);
				}else if(tmp.toString().startsWith("/")){
					uriPaths[i] = tmp.getPath();
					paths[i] = PathUtils.getResourcePath(uriPaths[i]);
					resourceNames[i] = PathUtils.getResourceName(uriPaths[i]);
				}else if(tmp.toString().startsWith("content://")){
					ContentResolver cr = this.getContentResolver();
					// For content URIs, FileUtils.getPath supplies the name of a cache file, and
					// the stream is copied into that file in 8 KB chunks.
					String filename = FileUtils.getPath(getApplicationContext(), tmp);
					File file = LocalFolderUtils.getCacheFile(getApplicationContext(), filename);
					byte[] buffer = new byte[8192];
					
					InputStream in = null;
					OutputStream output = null;
					try{
						in = cr.openInputStream(tmp);
						output = new FileOutputStream(file);
						int len = 0;
						while((len = in.read(buffer, 0, 8192)) > 0) {
							output.write(buffer, 0, len);
						}
						// The three entries are filled only after the whole copy has succeeded.
						uriPaths[i] = file.getAbsolutePath();
						paths[i] = file.getParent();
						resourceNames[i] = filename;
	
					} catch(IOException e) {
						// 読み込めなかったファイルは飛ばす
						continue;
					} finally {
						if(output != null) {
							try { output.close(); } catch(IOException e) { }
						}
						if(in != null) {
							try { in.close(); } catch(IOException e) {  }
						}
					}
					if(uriPaths[i] == null) {
						// 失敗メッセージを表示する
						Toast.makeText(
								getApplicationContext(),
								R.string.upload_failure_dialog,
								Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					// Recomputes the folder and the name from the absolute cache path through
					// PathUtils, replacing the values set just after the copy.
					paths[i] = PathUtils.getResourcePath(uriPaths[i]);
					resourceNames[i] = PathUtils.getResourceName(uriPaths[i]);
				}else{
					// Any other scheme relies on FileUtils.getPath to resolve a path.
					uriPaths[i] = FileUtils.getPath(getApplicationContext(), tmp);
					paths[i] = PathUtils.getResourcePath(uriPaths[i]);
					resourceNames[i] = PathUtils.getResourceName(uriPaths[i]);
				}
			}
			Intent uploadIntent = new Intent();
			// Skipped items leave null entries, so the fragment receives arrays of the same length
			// as multiUri.
			uploadIntent.putExtra("paths", paths);
			uploadIntent.putExtra("resource_names", resourceNames);
			Fragment frg = findFragmentById(R.id.contents);
			SelectFragmentEvent event = new SelectFragmentEvent(null, 268435460, uploadIntent);
			// If the content area holds another kind of fragment, the event is dropped, but
			// multiUri is still cleared.
			if(frg instanceof SelectManageFragment) {
				((SelectManageFragment) frg).onFragmentEvent(event);
			}
			// 処理済みとしてクリアする
			multiUri =null;
		}
	}

	public void startUpload() {
		// 共有ボタンを押してきた場合
		if(uri!=null&&!uri.equals("")){
			String uriPath = null;
			String path = null;
			String resourceName = null;
			// Only the folder is computed in this branch; the resource name is taken from uriPath
			// once a folder is known.
			if(uri.toString().startsWith("file://")){
				uriPath = uri.getPath();
				path = PathUtils.getResourcePath(uriPath);
			}else if(uri.toString().startsWith("/")){
				uriPath = uri.getPath();
				path = PathUtils.getResourcePath(uriPath);
			}else if(uri.toString().startsWith("content://")){
				ContentResolver cr = this.getContentResolver();
				String[] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.DATA};
				Cursor cursor = cr.query(uri,filePathColumn, null, null, null);
				String filename = null;
				if(cursor != null) {
					try {
						int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						if(nameIndex >= 0 && cursor.moveToFirst()) {
							// toBaseName keeps only the last segment of the provider's display
							// name, so "a/b/photo.jpg" becomes "photo.jpg".
							filename = toBaseName(cursor.getString(nameIndex));
						}
					} finally {
						cursor.close();
					}
				}
				// A null cursor, a missing column or an empty result leaves filename null and ends
				// the activity with the failure toast.
				if(filename == null) {
					showUploadFailure();
					return;
				}
				uriPath = getExternalCacheDir().getAbsolutePath() + "/.sakurapocket" + "/" + filename;
				File dir = new File(uriPath).getParentFile();
				// listFiles returns null when the folder cannot be listed, for example when it
				// does not exist yet; in that case the folder is created.
				File[] pockets = dir.listFiles();
		    	if(pockets==null){
		    		new File(uriPath).getParentFile().mkdirs();
		    	}else{
			    	// With five or more cached files, the one with the smallest lastModified is
			    	// deleted before copying. The scan stops at a file with the incoming name, so
			    	// only files listed before it are candidates. For [a t=3, b t=1, x, c t=0, d
			    	// t=2] and incoming x, b is deleted. If x were listed first, nothing would be
			    	// deleted.
			    	if(pockets.length>=5){
	    				long oldest = Long.MAX_VALUE;
	    				File oldestFile = null;
			    		for(int i=0;i<pockets.length;i++){
		    				File file = pockets[i];
		    				long time = file.lastModified();
		    				String fn = file.getName();
		    				if(fn.equals(filename)){
		    					break;
		    				}
	    					// Because the test is >=, ties go to the file listed later.
	    					if(oldest >= time){
	    						oldest = time;
	    						oldestFile = file;
	    					}
		    			}
			    		if(oldestFile != null) {
			    			oldestFile.delete();
			    		}
			    	}
		    	}
				byte[] buffer = new byte[8192];
				InputStream in = null;
				OutputStream output = null;
				try{
					in = cr.openInputStream(uri);
					output = new FileOutputStream(uriPath);
					int len = 0;
					while((len = in.read(buffer, 0, 8192)) > 0) {
						output.write(buffer, 0, len);
					}
				} catch(IOException e) {
					uriPath = null;
				} finally {
					if(output != null) {
						try { output.close(); } catch(IOException e) { }
					}
					if(in != null) {
						try { in.close(); } catch(IOException e) {  }
					}
				}
				path = PathUtils.getResourcePath(uriPath);
				// 失敗
				if(uriPath == null) {
					showUploadFailure();
					return;
				}
			}else{
				uriPath = FileUtils.getPath(getApplicationContext(), uri);
				path = PathUtils.getResourcePath(uriPath);
			}
			Intent uploadIntent = new Intent();
			// When no folder could be derived, nothing is sent, but uri is still cleared so a
			// later resume does not retry it.
			if(path != null) {
				resourceName = PathUtils.getResourceName(uriPath);
				String[] resourceNames = {resourceName};
				// A single upload sends a "path" string while a multiple upload sends a "paths"
				// array; both send "resource_names" as an array.
				uploadIntent.putExtra("path", path);
				uploadIntent.putExtra("resource_names", resourceNames);
				Fragment frg = findFragmentById(R.id.contents);
				SelectFragmentEvent event = new SelectFragmentEvent(null, 268435460, uploadIntent);
				if(frg instanceof SelectManageFragment) {
					((SelectManageFragment) frg).onFragmentEvent(event);
				}
			}
			// 処理済みとしてクリアする
			uri =null;
		}
	}

	/**
	 * Shows the failure toast and closes the activity; each caller returns right after.
	 */
	private void showUploadFailure() {
		// 失敗メッセージを表示する
		Toast.makeText(
				getApplicationContext(),
				R.string.upload_failure_dialog,
				Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Keeps only the last path segment and passes null through.
	 */
	private static String toBaseName(String name) {
		if(name == null) {
			return null;
		}
		return new File(name).getName();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The activity finishes whenever it leaves the foreground, so it is recreated for each new
		// share.
		finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void initFragment() {
		// Both screen-width branches start the same manage fragment in the content area.
		if (getApplicationContext().getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			startFragment(SelectManageFragment.newInstance(R.id.contents), R.id.contents);
		} else {
			startFragment(SelectManageFragment.newInstance(R.id.contents), R.id.contents);
		}
	}

	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		int eventType = event.getEventType();
		event.getEventData();
		boolean ret = true;
		switch (eventType) {
			// These four event types go to the fragment in the content area and count as handled
			// even when that fragment is not a SelectManageFragment. Every other type falls
			// through to the superclass.
			case 268435457:
			case 268435458:
			case 268435462:
			case 268435463:
				// topFragmentにイベントが渡されるようにする
				Fragment frg = findFragmentById(R.id.contents);
				if(frg instanceof SelectManageFragment) {
					((SelectManageFragment) frg).onFragmentEvent(event);
				}
				break;
			default:
				ret = false;
				break;
		}
		return ret ? ret : super.onFragmentEvent(event);
	}

	/** スクリーン回転時のイベント */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change, view sizes are recalculated along the nested chain: the
		// manage fragment, its top fragment found by tag, then the list inside it. Each level is
		// skipped when that fragment is missing or of another type.
		AbstSelectFragment frg = (AbstSelectFragment)findFragmentById(R.id.contents);
		if(frg instanceof SelectManageFragment) {
			AbstSelectFragment top = (AbstSelectFragment)((SelectManageFragment)frg).findFragmentByTag("select_top_container_tag");
			if(top instanceof UploadSelectTopFragment) {
				((UploadSelectTopFragment)top).initViewSize();
				AbstSelectFragment list = (AbstSelectFragment)((UploadSelectTopFragment)top).findFragmentByTag("select_container_tag");
				if(list instanceof AbstSelectResourceListFragment) {
					((AbstSelectResourceListFragment)list).initViewSize();
				}
			}
		}
	}
	@Override
	public int getLayoutId() {
		return R.layout.activity_select;
	}
}
