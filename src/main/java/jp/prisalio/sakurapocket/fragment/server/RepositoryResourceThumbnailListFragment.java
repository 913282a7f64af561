/*
 * Shows a repository folder as a grid of folders above a grid of file thumbnails inside one scroll
 * view, and downloads thumbnails only for items near the visible area. makeListView measures both
 * grids and stores the folder-grid height, one thumbnail row height, the vertical gap and the
 * column count in static fields. getElemPositionByY and getScrollHeightByPosition use those fields
 * to convert between scroll offsets and item positions. Static maps keyed by item position hold
 * each thumbnail's view, URL, resource and fetch thread; this class never adds to the view, URL
 * and resource maps, and records only threads and drawn views. The scroll listener loads a window
 * of thumbnails from the cache or through getFile once scrolling slows, clears bitmaps outside
 * that window, and during fast scrolling fetches one row near the bottom edge. onPause empties and
 * replaces every map, so fetching and scroll state start over when the fragment returns.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ScrollView;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceFolderListAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceThumbnailListAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.ThumbnailCache;
import jp.prisalio.sakurapocket.data.base.AbstBitmapCache;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.LargeThumbnailViewFragment;
import jp.prisalio.sakurapocket.lib.CustomScrollView;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.task.GetResourceListTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.TerminalUtils;
import jp.prisalio.sakurapocket.util.consts.PropResourceConstants;
import jp.prisalio.sakurapocket.util.sort.SortUtils;
import jp.prisalio.sakurapocket.widget.view.FastView;

/**
 * リポジトリのリソースをアダプタ経由で中身を一覧するリスト表示を行うクラス
 *
 */
public class RepositoryResourceThumbnailListFragment extends RepositoryResourceListFragment implements PropResourceConstants {

    /*--------------------------------------------------------
    ** 								内部で利用する静的メンバ変数群 定数
    **-------------------------------------------------------*/

    /** サムネイル画像のBitmapを表示するビュー */
    public static HashMap<Integer, FastView> thumbnailViewListByPosition = new HashMap<Integer, FastView>();

    /** サムネイル画像のBitmapを表示するビュー 削除対象 */
    public static HashMap<Integer, FastView> thumbnailDeleteViewListByPosition = new HashMap<Integer, FastView>();

    /** サムネイル画像のURL */
    public static HashMap<Integer, String> thumbnailUrlListByPosition = new HashMap<Integer, String>();

    /** サムネイル画像のResource */
    public static HashMap<Integer, RepositoryResource> thumbnailResourceListByPosition = new HashMap<Integer, RepositoryResource>();

    /** サムネイル画像のThread */
    public static HashMap<Integer, Thread> thumbnailThreadListByPosition = new HashMap<Integer, Thread>();

    /** サムネイル画像のThread */
    public static ArrayList<Thread> thumbnailThreadListByPosition2 = new ArrayList<Thread>();

    /** フォルダ一覧の縦サイズ(px) */
    public static int listHeight = 0;

    /** グリッドのエレメントの縦サイズ とりあえず1Grid分の高さだけ求める(px) */
    public static int gridElemHeight = 0;

    /** グリッドの縦方向のマージン */
    public static int gridElemVs = 0;

    /** グリッドの列数 */
    public static int gridColumnNum = 2;

    /** 端末の解像度サイズ */
    public static int displaySize = 0;

    /** 初期スクロールが走ったかフラグ */
    public static boolean initScrollFlag = false;

    /** サムネイル用スレッド */
    private static Thread thread = null;

    /*--------------------------------------------------------
    ** インスタンス変数群
    **-------------------------------------------------------*/

    /**
     * リソースを一覧するGridView
     */
    protected GridView ThumbnailListView;

    /**
     * サムネイル一覧を表示するアダプタ
     */
    protected AbstResourceListAdapter thumbnailListAdapter;

    /**
     * スレッドでの重複実行防止フラグ
     */
    private boolean duringReadFlag = false;


    /*--------------------------------------------------------
    ** インスタンスライフサイクル
    **-------------------------------------------------------*/
    @Override
    public AbstResourceListAdapter createAdapter() {
        // Supplies the folder-list adapter used for the upper grid; the thumbnail grid gets its
        // own adapter, built in resetList.
        return new RepositoryResourceFolderListAdapter(context, getActivity());
    }

    /**
     * 指定したpathをホットスタートとして、引数で指定した名前を表示用に
     * フラグメントを生成します
     *
     * @param path          初期値となるpath
     * @param displayname   キャビネット直下では不要だが、階層の下層に行った際に
     *                      上部のタイトルに表示させるために利用する
     * @return ファイル一覧によるフラグメント
     */
    public static RepositoryResourceListFragment newInstance(String path, String displayname) {
        // Delegates with top set to true, so fragments made this way are shown as the topmost
        // folder.
        return newInstance(path, true, displayname);
    }

    /**
     * 指定したpathをホットスタートとして、引数で指定した名前を表示用に
     * フォルダ一覧のフラグメントを生成します
     *
     * @param path          初期値となるpath
     * @param top           最上位のフォルダとして表示するか
     * @param displayname   キャビネット直下では不要だが、階層の下層に行った際に
     *                      上部のタイトルに表示させるために利用する
     * @return ファイルフォルダ一覧によるフラグメント
     */
    public static RepositoryResourceListFragment newInstance(String path, boolean top, String displayname) {
        // The values go into the argument Bundle rather than fields, so Android can hand them back
        // when it recreates the fragment.
        RepositoryResourceThumbnailListFragment fragment = new RepositoryResourceThumbnailListFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("displayname", displayname);
        args.putBoolean("top", top);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 渡されたBundleのpath, displayname, topを引き継いでフラグメントを生成します
     * @param args 引き継ぐ値を持つBundle
     * @return フラグメント
     */
    public static RepositoryResourceListFragment uploadNewInstance(Bundle args) {
        // Only path, displayname and top are copied from the given Bundle and any other entries
        // are dropped; a missing key yields null for the strings and false for top.
        RepositoryResourceThumbnailListFragment fragment = new RepositoryResourceThumbnailListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", args.getString("path"));
        bundle.putString("displayname", args.getString("displayname"));
        bundle.putBoolean("top", args.getBoolean("top"));
        fragment.setArguments(bundle);
        return fragment;
    }


    /*--------------------------------------------------------
    ** オーバーライド Fragmentライフサイクル
    **-------------------------------------------------------*/
    @Override
    public void onDestroy() {
        // Detaching the three listeners stops the thumbnail grid from calling back into this
        // fragment once it is destroyed.
        super.onDestroy();
        if(ThumbnailListView != null) {
            ThumbnailListView.setOnItemClickListener(null);
            ThumbnailListView.setOnItemLongClickListener(null);
            ThumbnailListView.setOnItemSelectedListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LargeThumbnailViewFragment.position = -1;
        // Clearing the shared position maps here means thumbnail threads and drawn views from this
        // session are forgotten, and the next scroll is treated as not yet positioned.
        releaseStaticList();
        initScrollFlag = false;
    }

    public void releaseStaticList(){
        // Each map is first emptied and then replaced by a fresh instance, so a holder of an old
        // reference sees it empty while later reads and writes through the static fields use the
        // new maps.
        thumbnailThreadListByPosition.clear();
        thumbnailThreadListByPosition2.clear();
        thumbnailViewListByPosition.clear();
        thumbnailDeleteViewListByPosition.clear();
        thumbnailUrlListByPosition.clear();
        thumbnailResourceListByPosition.clear();


        thumbnailThreadListByPosition = new HashMap<Integer, Thread>();
        thumbnailThreadListByPosition2 = new ArrayList<Thread>();
        thumbnailViewListByPosition = new HashMap<Integer, FastView>();
        thumbnailDeleteViewListByPosition = new HashMap<Integer, FastView>();
        thumbnailUrlListByPosition = new HashMap<Integer, String>();
        thumbnailResourceListByPosition = new HashMap<Integer, RepositoryResource>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu area is recoloured on every resume, not only on first creation.
        this.findViewById(R.id.menu).setBackgroundColor(Color.BLACK);

        //強制的にギャラリーモードで保存する
        AppPreferences.setGalleryMode( context, true );

        // When thumbnails are turned off in the preferences, the current path and display name are
        // passed on through a fragment event, with top forced to false, instead of continuing in
        // thumbnail mode.
        if(!AppPreferences.isUseThumbnail(context)){
            Intent intent = new Intent();
            intent.putExtra("path", getPath());
            intent.putExtra("displayname", getDisplayName());
            intent.putExtra("top", false);
            this.sendFragmentEvent(536870936, intent);
        }
    }


    /**
     * グリッド画像のスクロールを行う
     */
    public void thumbnailScroll(final int position , final View view){
        // Returns without doing anything if the layout has no thumbnail scroll view.
        final ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.thumbnail_scroll);
        if(scrollView != null){

            // The offset is the row of the position times one row step, plus the folder grid
            // height; a result above 1 marks the scroll as an intended jump.
            final int height = getScrollHeightByPosition(position, view);
            //意図して移動する処理のためスクロールフラグをtrue
            if(height > 1){
                initScrollFlag = true;
            }

            scrollView.scrollTo(0, getScrollHeightByPosition(position, view));

            // After 200 ms the view is moved up one pixel; that one-pixel change falls into the
            // scroll listener's small-delta branch, which loads the thumbnails around the new
            // position.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView.getScrollY() - 1);
                }
            }, 200);
        }
    }

    /**
     * リストに表示しているデータをすべてクリアします
     */
    @Override
    protected void resetList() {
        // Rebuilds the thumbnail adapter from scratch: the old one is destroyed first, then top,
        // path, edit mode, select mode and both listeners are copied onto the new one. Without a
        // context the existing adapter is kept and reattached as is.
        super.resetList();

        if (context != null) {
            releaseThumbnailAdapter();
            thumbnailListAdapter = new RepositoryResourceThumbnailListAdapter(context, getActivity(),this);
            thumbnailListAdapter.setTop(top);
            thumbnailListAdapter.setPath(getPath());

            thumbnailListAdapter.setEditMode(this.isEditMode());
            thumbnailListAdapter.setSelectMode(this.isSelectMode());

            //Listenerはとりあえず
            thumbnailListAdapter.setSortListener(this);
            thumbnailListAdapter.setMenuListener(this);
        }

        // Attaching happens outside the context check, so the grid is re-bound even when no new
        // adapter was built.
        setThumbnailListAdapter(thumbnailListAdapter);
        if(thumbnailListAdapter instanceof RepositoryResourceThumbnailListAdapter){
            ((RepositoryResourceThumbnailListAdapter) thumbnailListAdapter).setInDefaultFolder(getInDefaultFolder());
        }
    }


    /**
     * 配下のファイル一覧を管理しているアダプタを開放
     */
    public void releaseThumbnailAdapter() {
        // onDestroy runs on the old adapter before the reference is dropped; a second call finds
        // null and does nothing.
        if(thumbnailListAdapter != null) {
            thumbnailListAdapter.onDestroy();
        }
        thumbnailListAdapter = null;
    }


    public int getDisplaySize(){
        // getRealSize fills in the full physical display height in pixels, system bars included,
        // and that height is used later as the height of the visible window when choosing which
        // thumbnails to load.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // Point.x=画面の横サイズ , Point.y=画面の縦サイズ
        Point size = new Point(0,0);
        display.getRealSize (size);

        return size.y;
    }

    /**
     * 表示されているListViewの縦サイズを取得し、すべてのListViewのサイズを設定します
     */
    public void makeListView(){

        //サイズ取得用
        displaySize = getDisplaySize();

        //フォルダ一覧のgridview
        GridView gridview = (GridView)findViewById(android.R.id.list);
        // Without the folder grid the method stops here, so the thumbnail measurements in the
        // static fields keep their previous values.
        if(gridview == null){
            return;
        }

        if(this.adapter != null){

            int count = this.adapter.getCount();
            ViewGroup.LayoutParams layoutParams = gridview.getLayoutParams();

            // Only the last folder item is measured and every row is assumed to have its height.
            // Example: 5 items, 2 columns, item height 100, spacing 10 give (5-1)/2 = 2, so height
            // = 3*100 + 10*2 = 320. An empty list sets the height to 0 but leaves listHeight as it
            // was.
            if(count > 0){
                View view = this.adapter.getView(count - 1, null, gridview);
                view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int getMeasuredHeight = view.getMeasuredHeight();
                int getNumColumns     = gridview.getNumColumns();
                int gridRows          = (count - 1) / getNumColumns;
                int gridRowVSpace     = gridview.getVerticalSpacing();
                layoutParams.height   = (gridRows + 1) * getMeasuredHeight + (gridRowVSpace * gridRows);

                // listHeight is where the thumbnail grid starts inside the scroll view, and every
                // offset-to-position conversion subtracts it.
                listHeight = layoutParams.height;
            }else{
                layoutParams.height = 0;
            }
            gridview.setLayoutParams(layoutParams);
        }

        //サムネイルスクロール
        GridView thumbnailgridview = (GridView)findViewById(R.id.thumbnailList);
        // Returns early when the layout has no thumbnail grid, leaving the previous row height and
        // column count in place.
        if(thumbnailgridview == null){
            return;
        }

        //サムネイルグリッドの座標を設定
        int count = thumbnailListAdapter.getCount();
        ViewGroup.LayoutParams layoutParams = thumbnailgridview.getLayoutParams();

        // The first thumbnail item sets the row height for every row, and the column count is
        // stored statically so scroll handling can step a whole row at a time.
        if(count > 0){
            View view = thumbnailListAdapter.getView(0, null, thumbnailgridview);
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            gridElemHeight = view.getMeasuredHeight();
            gridColumnNum= thumbnailgridview.getNumColumns();

            int getMeasuredHeight = gridElemHeight;
            int getNumColumns     = thumbnailgridview.getNumColumns();


            int gridRows          = (count - 1) / getNumColumns;
            int gridRowVSpace     = thumbnailgridview.getVerticalSpacing();

            // A spacing of 0 is recorded as a 10 px gap for position math, while the grid height
            // just below still uses the real spacing, so the two can differ by 10 px per row.
            if(gridRowVSpace == 0) {
               gridElemVs = 10;
            }else{
               gridElemVs = gridRowVSpace;
            }

            layoutParams.height   = (gridRows + 1) * getMeasuredHeight + (gridRowVSpace * gridRows);
        }else{
            layoutParams.height = 0;
        }
        thumbnailgridview.setLayoutParams(layoutParams);
    }


    //*************************************************************************
    // 状態のセッター
    //*************************************************************************
    public void setThumbnailListAdapter(AbstResourceListAdapter adapter){
        // The adapter is stored even when the grid does not exist yet; onCreateView calls this
        // again once the grid has been found.
        this.thumbnailListAdapter = adapter;
        if(ThumbnailListView != null){
            ThumbnailListView.setAdapter(adapter);
        }
    }

    /**
     * サムネイル画像の位置とフォルダ一覧の関係でスクロールが上部をクリップしてしまうため
     * スクロール位置を1px動かします
     */
    public void initScroll(){
        // Moving down one pixel and back leaves the position unchanged but produces two scroll
        // changes, which forces a redraw and lets the scroll listener's small-delta branch load
        // thumbnails.
        final CustomScrollView view = (CustomScrollView)findViewById(R.id.thumbnail_scroll);
        if(view != null){
            view.scrollTo(0, view.getScrollY() + 1);	//とりあえず1pxスクロール位置をしたにずらせれば再描画される
            view.scrollTo(0, view.getScrollY()-1);
        }
    }

    /**
     * サムネイルリストの画像をすべて読み込まれていない状態にします
     */
    public void initThumbnailList(){
        // Expects keys 0 through size-1 to be present in the view map, since a missing key yields
        // a null view.
        for(int idx = 0; idx < thumbnailViewListByPosition.size(); idx++){
            FastView fastView = thumbnailViewListByPosition.get(idx);
            fastView.setBitmap(null);
            fastView.showCanvas();
        }
    }


    /**
     * 画面に表示されているリストに対して、サムネイル画像がキャッシュからデータを取得できればすぐに反映をします
     *
     */
    public void initShowThumbnailWithoutScroll(){
        // Runs 500 ms later on the handler, and fills only the first screenful of thumbnails, so
        // the first items appear without waiting for a scroll event.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final int thumbnailCallMax = 12;
                int threadCnt = 0;
                //リスト数を取得して呼び出す数を決めます。


                int listSiz = thumbnailViewListByPosition.size();
                // At most 12 positions are handled: with 20 views threadCnt is 12, with 5 views it
                // is 5.
                if(thumbnailCallMax <= listSiz){
                    threadCnt = 12;
                }else{
                    threadCnt = thumbnailViewListByPosition.size();
                }

                // The delayed task can run after the fragment has left its activity, in which case
                // nothing is loaded.
                if(getActivity() == null){
                    return ;
                }

                Configuration param = getActivity().getResources().getConfiguration();
                final AbstBitmapCache cache = ThumbnailCache.getInstance(param);
                //12だけサムネイル取得して画面のリストに追記します
                for(int idx = 0; idx < threadCnt ; idx++){

                    final FastView view = thumbnailViewListByPosition.get(idx);
                    final int index = idx;

                    // The cache is keyed by thumbnail URL; a non-empty hit is drawn straight from
                    // the cache without a network request.
                    final byte[] bytes = cache.getBitmap(thumbnailUrlListByPosition.get(idx));
                    //文字列など画像データが入っていない場合
                    if(bytes == null || bytes.length <= 0){
                        // On a cache miss the position's registered thread is reused if there is
                        // one, so one position does not get two concurrent fetches from this
                        // method.
                        final RepositoryResource res = thumbnailResourceListByPosition.get(idx);
                        Thread thread = thumbnailThreadListByPosition.get(index);
                        //スレッドが呼び出されていない場合
                        if(thread == null){

                            // The resource's data is set to an empty array before the blocking
                            // download so it holds an empty value while the fetch runs, then it is
                            // overwritten by the download result.
                            thread = new Thread(){
                                @Override
                                public void run() {

                                    res.setThumbnailData(new byte[0]);
                                    res.setThumbnailData(getFile(res.getFm(), res.getThumbnailPath(),res.getlFilename(), 100));
                                    // Only null is treated as failure here; an empty result from
                                    // getFile goes on to the caching and decode steps below.
                                    if(res.getThumbnailData() == null){
                                        //エラーマークが表示できるなら表示
                                        showDefaultFileIcon(view);
                                    }else{
                                        // The URL is looked up again because onPause may have
                                        // replaced the maps while the download ran; in that case
                                        // nothing is cached or drawn.
                                        if(thumbnailUrlListByPosition.get(index) != null){
                                            cache.putBitmap(thumbnailUrlListByPosition.get(index), res.getThumbnailData());


                                            // Decoding happens on this worker thread, and only the
                                            // finished Bitmap is posted to the handler, since
                                            // views must be changed on the UI thread.
                                            final Bitmap bm = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailListMaxSize, res.getThumbnailData());
                                            if(bm!= null){
                                                //取得したデータを描写
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        view.setBitmap(bm);
                                                        view.showCanvas();
                                                        // Recording the drawn view lets the scroll listener
                                                        // find and clear its bitmap once the position leaves
                                                        // the visible window.
                                                        thumbnailDeleteViewListByPosition.put(index, view);
                                                    }
                                                });
                                            }else{
                                                //なにかエラーが起きたっぽいのでエラーマークを表示
                                                showDefaultFileIcon(view);
                                            }
                                        }
                                    }
                                }
                            };

                            // The thread is registered under its position before it starts, so
                            // later passes find it and take the existing-thread branch instead of
                            // creating another.
                            thumbnailThreadListByPosition.put(idx, thread);
                            if(thumbnailThreadListByPosition.get(idx) != null){
                                if(!thumbnailThreadListByPosition.get(idx).isAlive()){
                                    thread.start();
                                }
                            }
                            //スレッドが既に生成されている場合
                        }else{
                            // For an existing thread that has already finished, its fetch body is
                            // executed again, which redoes the download for that position.
                            if(thumbnailThreadListByPosition != null){
                                if(thumbnailThreadListByPosition.get(idx) != null){
                                    if(!thumbnailThreadListByPosition.get(idx).isAlive()){
                                        // This reruns the finished fetch on a new worker thread.
                                        new Thread(thumbnailThreadListByPosition.get(idx)).start();
                                    }
                                }
                            }
                        }
                        //キャッシュデータがある場合
                    } else{
                        //スレッドでデータを読み込むようにする
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                // Even cached bytes are decoded on a separate thread so the UI
                                // thread only receives the finished Bitmap.
                                final Bitmap bm = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailListMaxSize, bytes);
                                if(bm != null){
                                    //キャッシュからとってきたデータを描写
                                    handler.post(new Runnable() {
                                        public void run() {
                                            view.setBitmap(bm);
                                            view.showCanvas();
                                            thumbnailDeleteViewListByPosition.put(index, view);
                                        }
                                    });
                                }else{
                                    //なにかエラーが起きたっぽいのでエラーマークを表示
                                    showDefaultFileIcon(view);
                                }
                            }
                        }).start();
                    }
                }
            }
        }, 500);
    }

    /**
     * サムネイル画像の取得に失敗した場合にデフォルトタイプ画像を表示させる
     */
    private void showDefaultFileIcon(final FastView view){
        // The reset is posted to the handler because callers run on worker threads; clearing the
        // bitmap and setting the default flag makes the view draw its default file icon.
        handler.post(new Runnable() {
            public void run() {
                view.setBitmap(null);
                view.setDefFlag(true);
                view.showCanvas();
            }
        });
    }

    /*--------------------------------------------------------
    ** オーバーライド
    **-------------------------------------------------------*/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation or other configuration change can change item sizes and the display height,
        // so both grids are measured again.
        makeListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; the thumbnail grid, when present, reports clicks,
        // long clicks and selections to this fragment just like the folder list.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View thumbnailList = view.findViewById(R.id.thumbnailList);
        if (thumbnailList != null) {
            if (thumbnailList instanceof GridView) {
                ThumbnailListView = (GridView)thumbnailList;
                ThumbnailListView.setOnItemClickListener(this);
                ThumbnailListView.setOnItemLongClickListener(this);
                ThumbnailListView.setOnItemSelectedListener(this);
            }
        }


        // Tablets get 3 thumbnail columns, other devices 2; any exception here, such as a layout
        // without the thumbnail grid, is swallowed so the view is still returned.
        try {
            if (TerminalUtils.isTablet(getActivity().getApplicationContext().getResources().getConfiguration())) {
                ThumbnailListView.setNumColumns(3);
            }
            else {
                ThumbnailListView.setNumColumns(2);
            }
        }
        catch(Exception e) {
            // 列数の設定に失敗しても表示は続ける
        }

        // Measuring after the column count is set lets the static row and column values match the
        // new grid.
        makeListView();

        //スクロールイベント
        final CustomScrollView scrollView = (CustomScrollView)view.findViewById(R.id.thumbnail_scroll);
        // Thumbnail loading is driven entirely by scroll changes, split by how far the view moved
        // since the last event.
        scrollView.setOnScrollViewListener(new CustomScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(
                    CustomScrollView scrollView,
                    int x,
                    final int y,
                    int oldx,
                    final int oldy)
            {

                // A change under 2 px means scrolling has almost stopped or was nudged by
                // initScroll or thumbnailScroll; this branch loads the whole visible window.
                // Larger changes go to the fast-scroll branch below.
                if(Math.abs(y - oldy) < 2) {
                    // Only one window-loading thread runs at a time; while it is alive the event
                    // is ignored, including the eviction step.
                    if(thread != null) {
                        if(thread.isAlive()) {
                            return;
                        }
                    }

                    // The thread is only created here and is started after eviction, at the end of
                    // this branch.
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run()
                        {
                            // The window runs from the top of the view to one screen height plus
                            // two rows below it. Example: listHeight 400, row 190, gap 10, 2
                            // columns, display 1920, y 1400 gives start 10 and end from y 3700,
                            // (3300/200)*2 = 32, clamped to the map size.
                            int startPos = getElemPositionByY(y);
                            int endPos   = getElemPositionByY(y+displaySize+(gridElemHeight*2));
                            if(startPos < 0) {
                                startPos = 0;
                            }
                            if(endPos > thumbnailViewListByPosition.size()) {
                                endPos   = thumbnailViewListByPosition.size();
                            }
                            // The cache is taken from the activity's current configuration; this
                            // runs on the worker thread.
                            final AbstBitmapCache cache = ThumbnailCache.getInstance(getActivity().getResources().getConfiguration());
                            for(int idx = startPos; idx < endPos; idx++) {
                                final FastView view = thumbnailViewListByPosition.get(idx);
                                final int index = idx;
                                //キャッシュデータ
                                final byte[] bytes = cache.getBitmap(thumbnailUrlListByPosition.get(idx));
                                //文字列など画像データが入っていない場合
                                if(bytes == null || bytes.length <= 0) {
                                    final RepositoryResource res = thumbnailResourceListByPosition.get(idx);
                                    Thread thread = thumbnailThreadListByPosition.get(index);
                                    //スレッドが呼び出されていない場合
                                    if(thread == null) {
                                        thread = new Thread() {
                                            @Override
                                            public void run() {
                                                // A position with no resource entry is skipped.
                                                if(res == null) {
                                                    return;
                                                }
                                                res.setThumbnailData(new byte[0]);
                                                res.setThumbnailData(getFile(res.getFm(), res.getThumbnailPath(), res.getlFilename(), 100));
                                                // Unlike the start-up loader, this path also treats
                                                // an empty array as a failed download.
                                                if(res.getThumbnailData() == null || res.getThumbnailData().length <= 0) {
                                                    //エラーマークが表示できるなら表示
                                                    showDefaultFileIcon(view);
                                                }
                                                else {
                                                    // The URL is read again after the download because
                                                    // onPause may have replaced the maps in the
                                                    // meantime.
                                                    if(thumbnailUrlListByPosition.get(index) != null){
                                                        cache.putBitmap(thumbnailUrlListByPosition.get(index), res.getThumbnailData());
                                                        final Bitmap bm = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailListMaxSize, res.getThumbnailData());
                                                        if(bm!= null){
                                                            //取得したデータを描写
                                                            handler.post(new Runnable() {
                                                                public void run() {
                                                                    view.setBitmap(bm);
                                                                    view.showCanvas();
                                                                    thumbnailDeleteViewListByPosition.put(index, view);
                                                                }
                                                            });
                                                        }
                                                        else {
                                                            //なにかエラーが起きたっぽいのでエラーマークを表示
                                                            showDefaultFileIcon(view);
                                                        }
                                                    }
                                                }
                                            }
                                        };

                                        // Registering before starting makes the next settled
                                        // scroll find this thread instead of creating a second
                                        // fetch for the same position.
                                        thumbnailThreadListByPosition.put(idx, thread);
                                        if(thumbnailThreadListByPosition.get(idx) != null){
                                            if(!thumbnailThreadListByPosition.get(idx).isAlive()){
                                                thread.start();
                                            }
                                        }
                                        //キャッシュデータがなく、スレッドが既に生成されている場合
                                    }
                                    else {
                                        if(thumbnailThreadListByPosition.get(idx) != null){
                                            if(!thumbnailThreadListByPosition.get(idx).isAlive()){
                                                // A finished fetch is run again directly on this
                                                // window-loading thread, so such repeats are
                                                // downloaded one after another within this loop.
                                                thumbnailThreadListByPosition.get(idx).run();
                                            }
                                        }
                                    }
                                    //キャッシュデータがある場合
                                }
                                else {
                                    // A cache hit is decoded on its own short-lived thread and
                                    // then posted to the handler for drawing.
                                    new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            final Bitmap bm = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailListMaxSize, bytes);
                                            if(bm != null) {
                                                //キャッシュからとってきたデータを描写
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        view.setBitmap(bm);
                                                        view.showCanvas();
                                                        thumbnailDeleteViewListByPosition.put(index, view);
                                                    }
                                                });
                                            }
                                            else {
                                                //なにかエラーが起きたっぽいのでエラーマークを表示
                                                showDefaultFileIcon(view);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    });

                    //表示範囲外のbitmapを削除
                    int startPos = getElemPositionByY(y);
                    // The same window is recomputed on the UI thread, so views can be evicted
                    // without waiting for the loader.
                    int endPos   = getElemPositionByY(y+displaySize+(gridElemHeight*2));
                    if(startPos < 0) {
                        startPos = 0;
                    }
                    if(endPos > thumbnailViewListByPosition.size()) {
                        endPos   = thumbnailViewListByPosition.size();
                    }
                    Iterator<Map.Entry<Integer,FastView>> ite = thumbnailDeleteViewListByPosition.entrySet().iterator();
                    while(ite.hasNext()) {
                        Map.Entry<Integer,FastView> entry = ite.next();
                        int indexx = entry.getKey();
                        // Eviction uses an inclusive end, so the view at exactly endPos is kept.
                        // With start 10 and end 32, positions 9 and 33 are cleared while 10 and 32
                        // stay.
                        if(indexx < startPos || indexx > endPos) {
                            FastView removeView = entry.getValue();
                            if(removeView != null){
                                removeView.setBitmap(null);
                                removeView.showCanvas();
                                // Removing through the iterator is required while walking the
                                // entry set; dropping the position's thread entry makes the next
                                // visit fetch or read the cache again.
                                ite.remove();
                                thumbnailThreadListByPosition.remove(indexx);
                            }
                        }
                    }
                    // The thread made a few steps earlier has not been started yet, so this check
                    // always starts it.
                    if(!thread.isAlive()){
                        thread.start();
                    }
                }
                else {
                    //スクロールイベントが一定時間内に、増えるのを避ける処理
                    if(duringReadFlag) {
                        return;
                    }else {
                        duringReadFlag = true;
                    }
                    //スクロールした際にサムネイルをとってくる
                    final AbstBitmapCache cache = ThumbnailCache.getInstance(getActivity().getResources().getConfiguration());
                    // Picks the row one element height above the bottom of the screen. Example: y
                    // 1400, display 1920, row 190, gap 10, listHeight 400, 2 columns give 3130,
                    // (2730/200)*2 = 26, so positions 26 and 27 are fetched.
                    final int si = getElemPositionByY(y+displaySize-gridElemHeight);
                    for(int idx = si; idx < gridColumnNum + si; idx++) {
                        //表示領域サイズから取得が必要だと思われる数を選定
                        final FastView view = thumbnailViewListByPosition.get(idx);
                        //そもそもまだ自分の領域が生成されていない可能性があるのでnullなら処理自体をキャンセル
                        if(view == null) {
                            // A missing view means the grid has not created this position yet; the
                            // flag is cleared so later events can try again.
                            duringReadFlag = false;
                            return;
                        }

                        final String urlStr = thumbnailUrlListByPosition.get(idx);
                        //キャッシュデータ
                        final byte[] bytes = cache.getBitmap(urlStr);
                        final int index = idx;

                        //文字列など画像データが入っていない場合
                        if(bytes == null || bytes.length <= 0){
                            final RepositoryResource res = thumbnailResourceListByPosition.get(idx);

                            // Here each miss starts a plain thread that is not registered per
                            // position, so eviction and the settled branch do not know about it.
                            new Thread() {
                                @Override
                                public void run() {


                                    res.setThumbnailData(new byte[0]);
                                    res.setThumbnailData(getFile(res.getFm(), res.getThumbnailPath(),res.getlFilename(), 100));
                                    if(res.getThumbnailData() == null || res.getThumbnailData().length <= 0){
                                        //エラーマークが表示できるなら表示
                                        showDefaultFileIcon(view);
                                    }else{
                                        if(thumbnailUrlListByPosition.get(index) != null){
                                            cache.putBitmap(thumbnailUrlListByPosition.get(index), res.getThumbnailData());


                                            // This path decodes with thumbnailMaxSize, while the
                                            // other loaders use thumbnailListMaxSize.
                                            final Bitmap bm = AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailMaxSize, res.getThumbnailData());
                                            if(bm!= null){
                                                //取得したデータを描写
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        view.setBitmap(bm);
                                                        view.showCanvas();
                                                        thumbnailDeleteViewListByPosition.put(index, view);
                                                        // The last position of the row clears the throttle
                                                        // flag once its image is drawn.
                                                        if(index == si + gridColumnNum - 1) {
                                                            duringReadFlag = false;
                                                        }
                                                    }
                                                });
                                            }else{
                                                //なにかエラーが起きたっぽいのでエラーマークを表示
                                                showDefaultFileIcon(view);
                                            }
                                        }
                                    }
                                    // The flag is also cleared after the last position whatever
                                    // the download result, so a failed fetch does not block later
                                    // fast-scroll loading.
                                    if(index == si + gridColumnNum - 1) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                duringReadFlag = false;
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }else if(index == si + gridColumnNum - 1) {
                            duringReadFlag = false;
                        }

                    }
                }
            }
        });
        // The adapter may have been created in resetList before the grid existed, so it is
        // attached again now that the grid reference is set.
        setThumbnailListAdapter(thumbnailListAdapter);
        return view;
    }

    public int getScrollHeightByPosition(int position, View view) {
        int calcPos = position;

        // Example: position 5 with 2 columns, row 190, gap 10 and listHeight 400 gives (5/2)*200 +
        // 400 = 800, the top of the item's row.
        int sval = (calcPos / gridColumnNum) * (gridElemVs + gridElemHeight) + listHeight;
        return sval;
    }

    /**
     * タッチした座標からタッチ位置のIDを取得
     * @param y Y座標
     * @return 要素の位置
     */
    public static int getElemPositionByY(int y) {
        // Reverses getScrollHeightByPosition for row starts: position 10 maps to 5*200+400 = 1400,
        // and y 1400 maps back to 10, with the same sizes as the example below.
        if(gridElemHeight != 0) {
            int yy = y - listHeight;
            // y is turned into an item index by dividing the offset below the folder list by
            // (element height plus vertical gap) and multiplying by the column count. For
            // example, with listHeight 400, height 190, gap 10 and 2 columns, y=1400 gives
            // (1000/200)*2 = 10. The result is clamped to at least 0, and 0 is returned before the
            // first measurement sets the height.
            int position = (yy / (gridElemHeight + gridElemVs)) * gridColumnNum;
            if(position < 0) {
                position = 0;
            }
            return position;
        }else {
            return 0;
        }
    }

    /**
     * サムネイルキャッシュがない場合にURLをリクエストします
     * @param manager ファイルマネージャ
     * @param path パス
     * @param fileName ファイル名
     * @param rate 404時の再取得までの待機時間(ms)
     * @return 取得したデータ
     */
    public byte[] getFile(FileManager manager, String path, String fileName, int rate){
        byte[] b = null;
        // Downloads are serialized on this fragment's monitor, so at most one thumbnail transfer
        // runs at a time across all loader threads.
        synchronized (this) {
            try {
                //リクエストの準備
                HashMap<String, String> headers = new HashMap<String, String>();
                // The request adds the X-NG-GET-THUMBNAIL header with an empty value to the path
                // and file name.
                headers.put("X-NG-GET-THUMBNAIL", "");
                HttpResponse res = manager.getMethod(path, fileName, null, headers);

                // Content-Length is read by string matching: a header printing as "Content-Length:
                // 2048" is lowercased, its prefix removed and spaces stripped to give 2048. A
                // value that will not parse throws, which the generic catch turns into an empty
                // result.
                Header[] hds = res.getAllHeaders();
                String header = "Content-Length:".toLowerCase();
                long contentLength = 0;
                for(int i = 0 ; i < hds.length; i++){
                    String hd = hds[i].toString().toLowerCase().trim();
                    if(hd.indexOf(header) != -1){
                        String sizeStr = hd.replace(header, "");
                        sizeStr = sizeStr.replaceAll(" ", "");
                        contentLength = Long.parseLong(sizeStr);
                    }else if(hd.startsWith("last-modified:")){
                    }
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The body is copied in 8 KB chunks into memory, so the whole thumbnail is held as
                // one byte array.
                DataInputStream dis = new DataInputStream (res.getEntity().getContent());
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os)) ;
                byte[] buf = new byte[8192];

                int size;
                int pos = 0;
                long startTime = System.currentTimeMillis();

                while((size = dis.read(buf)) != -1){
                    // An interrupt stops the copy; the InterruptedException lands in the generic
                    // catch and the method returns an empty array.
                    if(Thread.interrupted()){
                        throw new InterruptedException();
                    }

                    dos.write(buf, 0, size);
                    pos += size;
                    long curTime = System.currentTimeMillis();
                }

                // Closing the DataOutputStream flushes its buffer into the byte stream, so
                // toByteArray afterwards sees every byte; a closed ByteArrayOutputStream can still
                // be read.
                dis.close();
                dos.close();
                os.close();

                b = os.toByteArray();
            }catch(HttpClientException e){
                //404の場合はしばらく待って再取得する
                if(e.getNumber() == 404){

                    // A 404 is retried with doubling waits. Starting at 100 the waits are 100,
                    // 200, 400, 800 and 1600 ms, and the call at 3200 returns null. The caller one
                    // level up converts that null to an empty array, so callers starting at 100
                    // get an empty array after six requests.
                    int nextRate = rate * 2;
                    if(rate > 1600){
                        return null;
                    }else{
                        sleep(rate);
                        b = getFile(manager, path, fileName, nextRate);
                    }
                }
            }catch (Exception e) {

            }

            //取得できなかった場合は空のバイト列を返す
            if(b == null) {
                // Failures other than the innermost 404 give an empty array rather than null, and
                // callers check for both.
                b = new byte[]{};
            }
            return b;

        }
    }



    /**
     * 指定したミリ秒だけ待機します
     * @param msec 待機時間(ms)
     */
    public synchronized void sleep(long msec){
        // wait is used instead of Thread.sleep; because getFile already holds this monitor,
        // waiting releases it, so other downloads can proceed during the back-off. An interrupt
        // ends the wait early without error.
        try{
            wait(msec);
        }catch(InterruptedException e){
        }
    }

    /**
     * アダプタ経由からリソースリストを取得するコールバック実装
     * @param resourceList リソースリスト
     */
    @Override
    public void setResourceList(ArrayList<IResource> resourceList) {
        // When the list came from GetResourceListTask, its permission map decides writability:
        // only the value "1" for X-NG-CHECK-WRITABLE counts as writable, and a missing map leaves
        // the current setting.
        AbstProselfTask task = this.getTask();
        if(task != null) {
            if(task instanceof GetResourceListTask ) {
                HashMap<String,String> permissionMap = ((GetResourceListTask)task).getPermissionMap();
                if( permissionMap != null ) {
                    this.setWritable("1".equals( permissionMap.get("X-NG-CHECK-WRITABLE") ) );
                }
                // The drawer also receives the permission map, and the application-wide public web
                // flag is copied from the drawer adapter.
                if (drawerMenu!=null && permissionMap != null)
                {
                    drawerMenu.setPermissionMap(permissionMap);
                    ((ProselfApp) getActivity().getApplication()).setPublicwebEnable(drawerMenu.getDrawerAdapter().isPublicwebEnable());
                }
            }
        }

        // The folder adapter must receive the list before the resourceList field is updated;
        // without a folder adapter the field keeps its old list.
        if (adapter != null) {
            adapter.setMakeDirEnabled(this.isWritable());
            adapter.setSelectMode( this.isSelectMode() );

            adapter.setResourceList(resourceList,getSortOrder());
            this.resourceList = resourceList;
        }
        // The thumbnail adapter gets the same list, writability, select mode and sort order, so
        // both grids show the same resources in the same order.
        if(thumbnailListAdapter != null){
            thumbnailListAdapter.setMakeDirEnabled(this.isWritable());
            thumbnailListAdapter.setSelectMode( this.isSelectMode() );
            thumbnailListAdapter.setResourceList(resourceList,getSortOrder());
        }
    }

    /**
     * 戻るキーを押したときの処理
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * コンテキストメニュー＞ソート
     * ソートの種類をクリックしたときに呼び出される
     * @param order ソート順
     */
    @Override
    public void onSortItemClick(SortUtils.SortOrder order)
    {
        // The chosen order is stored in the application for the parent container and applied to
        // each existing adapter; the fragment's own sort order is only updated when the folder
        // adapter exists.
        if (adapter != null) {
            ProselfApp globalResource = ((ProselfApp)getActivity().getApplication());
            globalResource.setRepositorySortOrder(getParentContainerId(), order);
            this.setSortOrder(order);
            adapter.sort(order);
        }
        if(thumbnailListAdapter != null){
            ProselfApp globalResource = ((ProselfApp)getActivity().getApplication());
            globalResource.setRepositorySortOrder(getParentContainerId(), order);
            thumbnailListAdapter.sort(order);
        }
    }

    @Override
    public int getLayoutId() {
        // This layout is expected to hold the folder grid, the thumbnail grid and the thumbnail
        // scroll view used above.
        return R.layout.view_fragment_thumbnail_list;
    }

}
