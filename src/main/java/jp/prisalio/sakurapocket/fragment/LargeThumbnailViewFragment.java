/*
 * Shows a swipeable full-screen pager of large thumbnails for a list of repository resources,
 * opened at a chosen page. newInstance keeps the adapter, item list and calling task fragment as
 * plain fields and puts only the start position in the arguments. onCreateView then builds the
 * pager, and MyPagerAdapter fills each page from the thumbnail cache, from bytes saved on the
 * resource, or from a background download. A play button over the pager appears for video items
 * and opens a viewer activity with the caller's credentials. A long press writes the image to a
 * temp file for an external viewer, a short tap pops back to the list, and the static position
 * records the page that was left when returning to a thumbnail list.
 */
package jp.prisalio.sakurapocket.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivity;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceThumbnailListAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.data.BitmapCache;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.ThumbnailCache;
import jp.prisalio.sakurapocket.data.base.AbstBitmapCache;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.lib.ThumbnailItemList;
import jp.prisalio.sakurapocket.util.FileUtils;

public class LargeThumbnailViewFragment extends AbstTaskFragment {
	ViewPager pager;
	AbstResourceListAdapter adapter;
    /**
     * Items indexed by pager position; it stays null when the framework rebuilds this fragment
     * through the no-argument constructor.
     */
    ThumbnailItemList thumbnailItemList;

    /**
     * Caller whose index, user, password and proxy credentials are copied into the play intent.
     */
    AbstTaskFragment fragment;

    /**
     * ViewPager画面の位置を保存しておくための変数
     */
    public static int position=-1;

    /**
     * Only the position survives in the Bundle; adapter, list and caller are set directly on the
     * instance and are lost if the fragment is recreated, which onCreateView detects through the
     * null list.
     */
    public static LargeThumbnailViewFragment newInstance(AbstResourceListAdapter adapter, int position, ThumbnailItemList thumbnailItemList, AbstTaskFragment fragment) {
    	LargeThumbnailViewFragment instance = new LargeThumbnailViewFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		instance.adapter = adapter;
		instance.thumbnailItemList = thumbnailItemList;

		instance.setArguments(bundle);
		instance.fragment = fragment;
		return instance;

    }

    public LargeThumbnailViewFragment() {
    }

    @Override
	public int getLayoutId() {
		return R.layout.view_fragment_large_thumbnail;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Recreated by the system without its list and adapter: go back to the list it came from.
		if (thumbnailItemList == null) {
			getParentFragmentManager().popBackStack();
			return v;
		}
		// Start page taken from the arguments written by newInstance.
		int position = getArguments().getInt("position");
		initView(position);
		// Paints the host layout black while the pager is shown; onDestroy undoes it.
		setBackgroundColor(true);

		return v;
	}

	/**
	 * Acts only when the adapter is a RepositoryResourceListAdapter whose activity is a
	 * ScrollActivity. true gives opaque black (0xff000000) and false gives a fully transparent
	 * colour, so for a thumbnail-grid adapter the host background is left untouched.
	 */
	private void setBackgroundColor(boolean flag) {
		if (adapter instanceof RepositoryResourceListAdapter) {
			Activity activity= ((RepositoryResourceListAdapter)adapter).activity;
			if (activity instanceof ScrollActivity) {
				View view=((ScrollActivity)activity).findViewById(R.id.mainLayout);
				if(flag)
					view.setBackgroundColor(0xff000000);
				else
					view.setBackgroundColor(0x00ffffff);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repaints the pager black each time the fragment comes back to the foreground.
		View view = findViewById(R.id.thumbnail_viewpager);
		view.setBackgroundColor(0xff000000);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the transparent host background after the viewer is gone.
		setBackgroundColor(false);
	}

	/**
	 * Builds "<name>_thumbnail.jpeg" inside dir and returns null unless its canonical path lies
	 * strictly under dir. For example, a name of "../x" resolves outside dir and yields null, as
	 * does any IOException. Callers treat null as a failed long press.
	 */
	private static File thumbnailTempFile(File dir, String name) {
		File file = new File(dir, name + "_thumbnail.jpeg");
		try {
			String base = dir.getCanonicalPath();
			if (!file.getCanonicalPath().startsWith(base + File.separator))
				return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	public void initView(int position) {
		pager = (ViewPager)findViewById(R.id.thumbnail_viewpager);
		MyPagerAdapter viewPagerAdapter =
		new MyPagerAdapter(context, this);
		pager.setAdapter(viewPagerAdapter);
		// Page 0 is the pager's default, so only a later start page needs an explicit move.
		if (position > 0) {
			pager.setCurrentItem(position);
		}
		// Keeps the single play button in the fragment's root view in step with the page being
		// shown.
		pager.setOnPageChangeListener(
			new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// The button shows only when the MIME type contains "video" and isVideo
					// accepts the extension. The extension is the text after the last dot, e.g.
					// "clip.mp4" gives "mp4"; a name without a dot gives lastIndexOf -1 and so the
					// whole name.
					RepositoryResource rr = thumbnailItemList.get(position);
					String lFileName = rr.getlFilename();
					String mimeType = FileUtils.getMimeType(lFileName);
					String ext = lFileName.substring(lFileName.lastIndexOf(".") + 1, lFileName.length());
					ImageView view=(ImageView)rootView.findViewById(R.id.playButton);
					if (mimeType != null && mimeType.indexOf("video") != -1
						&& AbstResourceListAdapter.isVideo(ext)) {
						view.setVisibility(View.VISIBLE);
						// Rebinding on every selection makes the button play the path of the
						// resource now on screen, not the first one bound.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AbstTaskFragment abstFragment = fragment;
								Intent intent=new Intent(context, ViewfileServerActivity.class);
								intent.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
								intent.putExtra("index", abstFragment.getIndex());
								intent.putExtra("user", abstFragment.getUser());
								intent.putExtra("password", abstFragment.getPassword());
								intent.putExtra("proxy_user", abstFragment.getProxyUser());
								intent.putExtra("proxy_password", abstFragment.getProxyPassword());
								intent.putExtra("path", rr.getPath());
								startActivityForResult(intent, 288);
							}
						});
					} else
						view.setVisibility(View.GONE);

					return;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
					// position is the page at the left of the drag and positionOffset its fraction
					// toward the next page. A video page shows the button only when settled
					// (offset below 0.0001) and hides it while dragging. A non-video page shows it
					// only past 0.9999. An offset of exactly 0.0001 or 0.9999 leaves visibility
					// unchanged.
					RepositoryResource rr = thumbnailItemList.get(position);
					String lFileName = rr.getlFilename();
					String mimeType = FileUtils.getMimeType(lFileName);
					String ext = lFileName.substring(lFileName.lastIndexOf(".") + 1, lFileName.length());
					ImageView view=(ImageView)rootView.findViewById(R.id.playButton);
					if (mimeType != null && mimeType.indexOf("video") != -1
						&& AbstResourceListAdapter.isVideo(ext)) {
						if (positionOffset < 0.0001) {
							view.setVisibility(View.VISIBLE);
						} else if (positionOffset > 0.0001) {
							view.setVisibility(View.GONE);
						}
					} else {
						if (positionOffset > 0.9999) {
							view.setVisibility(View.VISIBLE);
						} else if (positionOffset < 0.9999) {
							view.setVisibility(View.GONE);
						}
					}
					return;
				}
			}
		);
	}

	/**
	 * Builds one ImageView per page and uses that view itself as the page key.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		// コンテキストです。
		Context context;
		/**
		 * Shared spinner, looked up from the fragment's view the first time a download starts and
		 * reused by later pages.
		 */
		ProgressBar progressBar;
		LargeThumbnailViewFragment fragment;
		/**
		 * Pages waiting for a download, keyed by position; the main-thread callback looks its view
		 * up here and removes the entry when done.
		 */
		HashMap<Long, ImageView>waitLayoutMap=new HashMap<Long, ImageView>();
		// 初回のみ有効なプロパティ
		private boolean initPageFlag;
		// コンストラクタです。
		public MyPagerAdapter(Context c, LargeThumbnailViewFragment fragment) {
			super();
			this.context = c;
			this.fragment = fragment;
			// Set once so that only the first page built wires up the play button, since the page
			// listener is attached after setCurrentItem and does not report the starting page.
			this.initPageFlag = true;
		}

		@Override
		public Object instantiateItem (ViewGroup container, final int position) {
			LayoutInflater inflater
			= (LayoutInflater)context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//レイアウトファイル large_thumbnail_content.xml をImageViewにインフレートします。
			final ImageView view =
			(ImageView)inflater.inflate(R.layout.large_thumbnail_content, null);

			// Resource for this page; it also carries the large thumbnail bytes once fetched.
			final RepositoryResource ri=thumbnailItemList.get(position);
			final AbstBitmapCache cache = ThumbnailCache.getInstance(context.getResources().getConfiguration());
			// One key for cache reads, the download write and the long-press lookup, e.g.
			// thumbnail path "/thumbs" and name "a.jpg" give "/thumbs/a.jpg".
			final String cacheKey=ri.getThumbnailPath() + "/" + ri.getlFilename();
			final byte[] retData = cache.getBitmap(cacheKey);

			Bitmap bmp=null;

			String lFileName=ri.getlFilename();
			String mimeType=FileUtils.getMimeType(lFileName);
			String ext=lFileName.substring(lFileName.lastIndexOf(".")+1, lFileName.length());
			// Same visibility rule as onPageSelected, applied to the first page built.
			if(initPageFlag){
				ImageView playButtonView=(ImageView)rootView.findViewById(R.id.playButton);
				if(mimeType!=null && mimeType.indexOf("video")!=-1 && AbstResourceListAdapter.isVideo(ext)){
					// let's play
					playButtonView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AbstTaskFragment f=LargeThumbnailViewFragment.this.fragment;

							Intent intent=new Intent(context, ViewfileServerActivity.class);
							intent.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
							intent.putExtra("index", f.getIndex());
							intent.putExtra("user", f.getUser());
							intent.putExtra("password", f.getPassword());
							intent.putExtra("proxy_user", f.getProxyUser());
							intent.putExtra("proxy_password", f.getProxyPassword());
							intent.putExtra("path", ri.getPath());
							startActivityForResult(intent, 288);
						}
					});

					playButtonView.setVisibility(View.VISIBLE);
				} else
					playButtonView.setVisibility(View.GONE);

				initPageFlag=false;
			}

			// First source: non-empty bytes from the thumbnail cache; an empty array counts as a
			// miss.
			if(retData!=null && retData.length>0){
				if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE)
					progressBar.setVisibility(View.GONE);

				bmp = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailMaxSize, retData);
			}
			else if(ri.getLargeThumbnailData()!=null){	//キャッシュが残っていれば
				// Second source: bytes kept on the resource. They are also copied into the
				// separate large BitmapCache used by the list.
				if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE)
					progressBar.setVisibility(View.GONE);

				// 取得済みなので一覧画面にもキャッシュさせておく
				BitmapCache.getLargeInstance().putBitmap(cacheKey, ri.getLargeThumbnailData());

				bmp = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailMaxSize, ri.getLargeThumbnailData());
			}
			else{	//キャッシュが既に失われていれば再取得
				if(ri.getLargeThumbnailData()==null){
					// Third source: the page stays blank with the spinner until the download posts
					// back.
					progressBar = (ProgressBar) fragment.findViewById(R.id.progressBar);
					progressBar.setVisibility(View.VISIBLE);

					final long pageId = position;
					// Registered before the thread starts so the posted callback can find the
					// view.
					waitLayoutMap.put(pageId,  view);
					// Created on the thread running instantiateItem, so the posted work later runs
					// there and may touch views.
					final Handler handler=new Handler();
					new Thread(new Runnable(){
						@Override
						public void run() {
							// large thumbnail
							final byte[] data = adapter.getFile(ri.getFm(), ri.getThumbnailPath(), ri.getlFilename(), 100);
							// Stored both in the thumbnail cache and on the resource, so rebuilt
							// pages and long presses reuse it without downloading again.
							cache.putBitmap(cacheKey, data);
							ri.setLargeThumbnailData(data);
							handler.post(new Runnable(){
								@Override
								public void run() {
									ImageView view=waitLayoutMap.get(pageId);
									if(view!=null){
										Bitmap bmp=AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailMaxSize, data);
										view.setImageBitmap(bmp);
										progressBar.setVisibility(View.GONE);
										// In this path the view is returned to the pager
										// unattached and is added to the container only here,
										// after its bitmap is set.
										if(pageId==position)
											((ViewPager)container).addView(view);

										// 画像長押しで一時ファイルに保存し外部アプリで表示 ここから
										view.setOnLongClickListener(new View.OnLongClickListener(){
											@Override
											public boolean onLongClick(View view) {
												File tmpDir = new File(context.getExternalCacheDir().getAbsolutePath());
												if(!tmpDir.exists())
													tmpDir.mkdirs();
												File[] files=tmpDir.listFiles();
												// Deletes cache files last modified more than
												// 24*60*60*1000 = 86,400,000 ms (one day) ago; the
												// new temp file gets a fresh timestamp below, so it
												// outlives the next sweep.
												for(int i=0;i<files.length;i++){
													if(System.currentTimeMillis()-files[i].lastModified()>24*60*60*1000)
														files[i].delete();
												}

												File tmpFilePath=thumbnailTempFile(tmpDir, ri.getName());
												if(tmpFilePath==null)
													return false;
												// Prefers cached bytes and falls back to the
												// resource's own; with neither, no file is written
												// and the press is not consumed.
												byte[] bytes=cache.getBitmap(cacheKey);
												if(bytes==null)
													bytes=ri.getLargeThumbnailData();
												if(bytes==null)
													return false;
												FileOutputStream fos=null;
												try {
													fos = new FileOutputStream(tmpFilePath);
													fos.write(bytes);
													tmpFilePath.setLastModified(System.currentTimeMillis());
												} catch (FileNotFoundException e1) {
													e1.printStackTrace();
													return false;
												} catch (IOException e) {
													e.printStackTrace();
													return false;
												}
												Intent intent=new Intent(android.content.Intent.ACTION_VIEW);
												String mimeType=FileUtils.getMimeType(tmpFilePath.getPath());
												if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
													intent.setDataAndType(FileProvider.getUriForFile(context,
														"jp.prisalio.sakurapocket.fileprovider",
														new File(Uri.parse("file://"+tmpFilePath.getPath()).getPath())),
														mimeType);
													intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
												} else {
													intent.setDataAndType(Uri.parse("file://"+tmpFilePath.getPath()), mimeType);
												}
												try {
													// Failures to launch, such as no app for the MIME
													// type, are only logged, and the press still counts
													// as handled.
													startActivity(intent);
												} catch (Exception e) {
													e.printStackTrace();
												}
												return true;
											}
										});
										// ここまで

										view.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												// A short tap is an ACTION_UP within 100 ms of the
												// down event: an 80 ms tap pops back, a 150 ms press
												// returns false and is left to other handlers.
												if (event.getAction() == MotionEvent.ACTION_UP
														&& event.getEventTime() - event.getDownTime() < 100) {
													// 短いタップで元の画面に戻る
													if (adapter instanceof RepositoryResourceListAdapter) {
														Activity activity = ((RepositoryResourceListAdapter)adapter).activity;
														if (activity instanceof ScrollActivity) {
															ScrollActivity sa = (ScrollActivity)activity;
															AbstFragment fragment = (AbstFragment)sa.findFragmentById(R.id.first_content);
															if (fragment instanceof RepositoryManageFragment) {
																RepositoryManageFragment repositoryFragment = (RepositoryManageFragment)fragment;
																repositoryFragment.popBackStack();
																return true;
															}
														}
													} else if (adapter instanceof RepositoryResourceThumbnailListAdapter) {
														Activity activity = ((RepositoryResourceThumbnailListAdapter)adapter).activity;
														if (activity instanceof ScrollActivity) {
															ScrollActivity sa = (ScrollActivity)activity;
															AbstFragment fragment = (AbstFragment)sa.findFragmentById(R.id.first_content);
															if (fragment instanceof RepositoryManageFragment) {
																RepositoryManageFragment repositoryFragment = (RepositoryManageFragment)fragment;
																repositoryFragment.popBackStack();
																// Only the thumbnail-grid path records the page, so
																// the grid can return to the same item.
																LargeThumbnailViewFragment.position=position;
																return true;
															}
														}
													}

												}

												return false;
											}
										});

										// The page is no longer waiting once its bitmap and
										// listeners are set.
										waitLayoutMap.remove(pageId);
									}
								}
							});
						}
					}).start();

					// Returned before the bitmap exists; the callback above attaches it later.
					return view;
				}
			}
			// Reached only from the first two sources, whose bitmap is ready now.
			view.setImageBitmap(bmp);
			if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE)
				progressBar.setVisibility(View.GONE);

			((ViewPager)container).addView(view);

			// 画像長押しで一時ファイルに保存し外部アプリで表示 ここから
			view.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View view) {
					File tmpDir = new File(context.getExternalCacheDir().getAbsolutePath());
					if(!tmpDir.exists())
						tmpDir.mkdirs();
					File[] files=tmpDir.listFiles();
					// Same one-day sweep of the external cache directory.
					for(int i=0;i<files.length;i++){
						if(System.currentTimeMillis()-files[i].lastModified()>24*60*60*1000)
							files[i].delete();
					}
					File tmpFilePath=thumbnailTempFile(tmpDir, ri.getName());
					if(tmpFilePath==null)
						return false;
					// Cache first, then the resource's bytes; nothing to export if both are
					// missing.
					byte[] bytes=cache.getBitmap(cacheKey);
					if(bytes==null)
						bytes=ri.getLargeThumbnailData();
					if(bytes==null)
						return false;
					FileOutputStream fos=null;
					try {
						fos = new FileOutputStream(tmpFilePath);
						fos.write(bytes);
						tmpFilePath.setLastModified(System.currentTimeMillis());
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					Intent intent=new Intent(android.content.Intent.ACTION_VIEW);
					String mimeType=FileUtils.getMimeType(tmpFilePath.getPath());
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent.setDataAndType(FileProvider.getUriForFile(context,
							"jp.prisalio.sakurapocket.fileprovider",
							new File(Uri.parse("file://"+tmpFilePath.getPath()).getPath())),
							mimeType);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						intent.setDataAndType(Uri.parse("file://"+tmpFilePath.getPath()), mimeType);
					}
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			// ここまで

			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Same 100 ms tap rule as the downloaded pages.
					if (event.getAction() == MotionEvent.ACTION_UP
						&& event.getEventTime() - event.getDownTime() < 100) {
						// 短いタップで元の画面に戻る
						if (adapter instanceof RepositoryResourceListAdapter) {
							Activity activity = ((RepositoryResourceListAdapter)adapter).activity;
							if (activity instanceof ScrollActivity) {
								ScrollActivity sa = (ScrollActivity)activity;
								AbstFragment fragment = (AbstFragment)sa.findFragmentById(R.id.first_content);
								if (fragment instanceof RepositoryManageFragment) {
									RepositoryManageFragment repositoryFragment = (RepositoryManageFragment)fragment;
									repositoryFragment.popBackStack();
									return true;
								}
							}
						} else if (adapter instanceof RepositoryResourceThumbnailListAdapter) {
							Activity activity = ((RepositoryResourceThumbnailListAdapter)adapter).activity;
							if (activity instanceof ScrollActivity) {
								ScrollActivity sa = (ScrollActivity)activity;
								AbstFragment fragment = (AbstFragment)sa.findFragmentById(R.id.first_content);
								if (fragment instanceof RepositoryManageFragment) {
									RepositoryManageFragment repositoryFragment = (RepositoryManageFragment)fragment;
									repositoryFragment.popBackStack();
									// Saved for the thumbnail grid when it is shown again.
									LargeThumbnailViewFragment.position=position;
									return true;
								}
							}
						}

					}

					return false;
				}
			});
			return view;
		}

		/**
		 * Detaches the page view that instantiateItem returned as its key.
		 */
		@Override
		public void destroyItem (ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		/**
		 * One page per item in the list.
		 */
		@Override
		public int getCount() {
		  // ページ数を返します。
		  return thumbnailItemList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
		  // instantiateItem returns the ImageView itself, so a page matches its key only when they
		  // are the same view.
		  return view.equals(object);
		}
	}
}
