/*
 * Abstract fragment that adds a drawer menu with download and export actions for one remote
 * resource, whose path each subclass supplies. Download packs the credentials and path into an
 * Intent, builds a TransferFile list on a background thread through DragDownloadService and a
 * FileManager, then shows an overwrite confirmation dialog. Export shares the local file URI
 * cached in uriStr, or first fetches the file with GetResourceTask and shares the result. Download
 * end and progress broadcasts, received only between onResume and onPause, dismiss the progress
 * dialog.
 */
package jp.prisalio.sakurapocket.fragment;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.WebViewDrawerMenuAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.fragment.dialog.event.WebViewOverwriteConfirmDialogHandler;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.receiver.ProgressReceiver;
import jp.prisalio.sakurapocket.service.DragDownloadService;
import jp.prisalio.sakurapocket.service.TransferFile;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.GetResourceTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;
import jp.prisalio.sakurapocket.widget.event.DrawerMenu;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

import org.apache.commons.codec.DecoderException;

public abstract class DownloadMenuFragment extends PreviewTaskFragment implements DrawerMenu.OnDrawerMenuItemClickListener {

	protected DrawerMenu drawerMenu;
	public GetResourceTask task;
	/**
	 * Local file URI returned by the last successful GetResourceTask; while it is non-null, EXPORT
	 * shares it directly instead of fetching the file again.
	 */
	protected String uriStr=null;

	public DownloadMenuFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so broadcasts reach this fragment only while it is
		// resumed.
		ProgressReceiver.addBroadcastListener(context, this);
	}

	@Override
	public void onPause() {
		ProgressReceiver.removeBroadcastListener(context, this);
		super.onPause();
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		setMenuItem(R.id.action_edit_right, true, 0, R.drawable.menu_on);
		setMenuItemVisible(R.id.action_edit_right,true);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		boolean result=false;
		switch(view.getId()){
		case R.id.action_edit_right:
			requestFocus();
			// drawerMenu is null before onCreateView and after onDestroyView; the click is still
			// reported as handled, so super never sees this id.
			if (drawerMenu != null) {
				//メニューにリストの情報を設定します。
				drawerMenu.setDrawerAdapter(new WebViewDrawerMenuAdapter(this.getActivity()));
				//メニューの表示
				View anchor = rootView.findViewById(R.id.action_edit_right);
				drawerMenu.showServerMenuPopup(anchor);
			}
			result=true;
			break;
		}
		if(!result)
			result=super.onFragmentMenuItemSelected(menu, view);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView=super.onCreateView(inflater, container, savedInstanceState);
		// Created once per view and released in onDestroyView before super tears the view down.
		drawerMenu = new DrawerMenu(rootView,this.getActivity(),this.getActivity());
		drawerMenu.setListener(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		if(drawerMenu!=null){
			drawerMenu.onDestroy();
			drawerMenu=null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDrawerMenuItemClick(ArrayList<IRowItem> list, DrawerMenuType type) {
		switch(type){
		case DOWNLOAD:
			startDownload();
			break;
		case EXPORT:
			// Reuses the cached file when one exists; otherwise the task handler caches and shares
			// the file once it arrives.
			if(uriStr!=null)
				share(uriStr);
			else
				downloadServerFile(getDownloadPath());
			break;
		}
	}

	protected void downloadServerFile(String path){
		// Credentials and path are passed to startTask as a positional array in this fixed order.
		String[] params=new String[]{
				Integer.toString(getIndex()),
				getUser(),
				getPassword(),
				getProxyUser(),
				getProxyPassword(),
				path,
		};
		// Kept in a field so DownloadResourceTaskHandler.onCancel can cancel it and close its
		// output stream.
		task=new GetResourceTask(getActivity());
		DownloadResourceTaskHandler handler=new DownloadResourceTaskHandler();
		startTask(task, handler, params);
	}

	public void share(String filePath){
		Intent intent=new Intent(Intent.ACTION_SEND);
		String mimeType=FileUtils.getMimeType(filePath);
		intent.setType(mimeType);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String authority = "jp.prisalio.sakurapocket.fileprovider";
			Uri fileUri = FileProvider.getUriForFile(context, authority, new File(Uri.parse(filePath).getPath()));
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			// ClipData plus the grant flags give the chosen receiver read and write access to the
			// content URI.
			intent.setClipData(ClipData.newRawUri(null, fileUri));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
		}
		// The chooser is shown with an empty title.
		startActivity(Intent.createChooser(intent,""));
	}

	protected class DownloadResourceTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<String>{
		public DownloadResourceTaskHandler() {
			super(DownloadMenuFragment.this);
		}

		@Override
		public void onTaskExecuted(AbstProselfTask task, String data) {
			DownloadMenuFragment.this.dismissProgressDialog();
			// A null result shares nothing; the URI is cached before sharing so a later EXPORT
			// skips the download.
			if (data!=null){
				DownloadMenuFragment.this.uriStr=data;
				DownloadMenuFragment.this.share(data);
			}
		}

		@Override
		public void onCancel() {
			DownloadMenuFragment.this.task.cancel(true);
			DownloadMenuFragment.this.dismissProgressDialog();
			// Only an unfinished task is detached: clearing the listener stops a late result from
			// opening the share chooser, and its stream is closed and the reference dropped; a
			// finished task stays in the field.
			if(!DownloadMenuFragment.this.task.finishTaskFlag){
				DownloadMenuFragment.this.task.setOnTaskExecutedListener(null);
				try {
					if(DownloadMenuFragment.this.task.outStream!=null)
						DownloadMenuFragment.this.task.outStream.close();
				} catch (Exception e) {
					System.out.println(e);
				}
				DownloadMenuFragment.this.task=null;
			}
		}

		@Override
		protected String getSuccessDialogMessage() {
			return null;
		}

		@Override
		protected String getFailedDialogMessage(int errorCode) {
			return null;
		}

		@Override
		protected String getFailedDialogMessage() {
			return null;
		}

		@Override
		public void onPositiveClick(Void data) {

		}

		@Override
		public void onNegativeClick(Void data) {

		}
	}

	public void startDownload(){
		// Dismissed later by onBroadcast when the service reports progress or completion.
		showProgressDialog(null);
		Intent data=new Intent();
		data.putExtra("index", getIndex());
		data.putExtra("user", getUser());
		data.putExtra("password", getPassword());
		data.putExtra("proxy_user", getProxyUser());
		data.putExtra("proxy_password", getProxyPassword());
		// The download path is split into its folder and resource name, stored under the "path"
		// and "resource_names" keys that downloadData reads back.
		String path=PathUtils.getResourcePath(getDownloadPath());
		data.putExtra("path", path);
		String filename = PathUtils.getResourceName(getDownloadPath());
		String[] resourceNames=new String[]{filename};
		data.putExtra("resource_names",resourceNames);
		RepositoryPreferences.getDomain(context, getIndex());
		downloadData(data);
	}

	// Builds the download list on a worker thread, then asks whether to overwrite existing files
	private void downloadData(final Intent data) {
		// The listing can throw SocketTimeoutException, so this network work runs on a new thread
		// rather than the caller's.
		Runnable r=new Runnable() {
			@Override
			public void run() {
				String localPath;
				localPath = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS).getPath();
                // This service Intent carries every original extra plus local_path; it is handed
                // to the overwrite dialog, not started here.
                Intent intent = new Intent(context, DragDownloadService.class);
                intent.putExtras(data.getExtras());
                intent.putExtra(
                        "local_path",
                        localPath);
				// If fm is null, no entries are added and the dialog is still shown with an empty
				// list.
				FileManager fm = RepositoryLogin.getFileManager(data, context);
				ArrayList<TransferFile> list=new ArrayList<TransferFile>();
				// Each resource is addressed as remotePath+"/"+name, e.g. remotePath "/docs" and
				// name "a.txt" give "/docs/a.txt" with base "/docs/".
				String remotePath = PathUtils.getNormalizedPath(intent
						.getStringExtra("path"));
				String[] resourceNames = data.getStringArrayExtra("resource_names");
				data.getStringArrayExtra("share_flgs");
				data.getStringArrayExtra("share_names");
				// The domain is stored in DragDownloadService before the list is built.
				DragDownloadService.setDomain(RepositoryLogin
						.getDomain(intent.getExtras(),context));
				for(int i=0;i<resourceNames.length;i++){
					String resourceName = resourceNames[i];
					if(fm!=null){
						try {
							// Every exception is only logged, so a failing resource adds nothing
							// and the loop moves on to the next one.
							DragDownloadService.createDownloadList(fm, list, remotePath+"/"+ resourceName,
									remotePath+"/", localPath, true, false,
									null);
						} catch (PropfindException e) {
							Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+ e.getMessage());
						} catch (MethodException e) {
							Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+ e.getMessage());
						} catch (HttpClientException e) {
							Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+ e.getMessage());
						} catch (DecoderException e) {
							Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+ e.getMessage());
						} catch (SocketTimeoutException e) {
							Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+ e.getMessage());
						}

					}
				}
				// Reached after every resource has been tried, whether or not any listing
				// succeeded.
				showOverwriteConfirmDialog(list, intent, localPath);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public void onBroadcast(Intent intent, String action) {
        // Both the end and the progress action dismiss the dialog, so it closes at the first
        // report from the service; super still receives every broadcast.
        if(action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_END")){
            dismissProgressDialog();
        }else if (action
                .equals("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS")) {
            dismissProgressDialog();
        }
		super.onBroadcast(intent, action);

	}
	
	/**
	 * Full remote path of the resource, used by both the download and the export action.
	 */
	protected abstract String getDownloadPath();
	
	public void showOverwriteConfirmDialog(ArrayList<TransferFile> list,
    		Intent data,String localPath){
		new WebViewOverwriteConfirmDialogHandler(this, list, data, localPath,true).showDialog();
	}

}
