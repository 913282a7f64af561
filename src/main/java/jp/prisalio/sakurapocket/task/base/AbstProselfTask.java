/*
 * Base for background tasks that work with a WebDAV repository: it logs in or reuses a cached
 * login, exposes the file manager and repository objects to subclasses, and runs the subclass's
 * process() on the worker thread. setContext() must be called first, because login uses the
 * context for the login object and for preferences. A subclass's process(), as in WebpubTask,
 * calls login() and then uses fm, getDomain() and getPublicUrlPrefix(), all of which depend on the
 * repositoryLogin that login() sets. Errors stay in errorStatuses for the caller. onPostExecute()
 * marks the task finished and passes the result to the listener.
 */
package jp.prisalio.sakurapocket.task.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;
import jp.prisalio.sakurapocket.synctool.webdav.constants.CollectionConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.NameSpaceConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.PropBaseConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.PropFileConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.ShareConstants;
import jp.prisalio.sakurapocket.task.GetResourceTask;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.util.consts.HeaderConstants;
import jp.prisalio.sakurapocket.util.consts.PropResourceConstants;
import jp.prisalio.sakurapocket.util.consts.PropWebpubConstants;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;

import org.apache.webdav.lib.PropertyName;

/**
 * プロセルフとの通信用処理を行うベースタスク
 */
public abstract class AbstProselfTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
		implements NameSpaceConstants, PropBaseConstants, PropFileConstants, CollectionConstants,
				AppConstants, HeaderConstants, PropResourceConstants, PropWebpubConstants, ShareConstants {
	
	/** Task終了通知 **/
	public static interface OnTaskExecutedListener<Result> extends AbstDialogFragment.DialogListener<Void> {
		/**
		 * Called from onPostExecute() with this task and the value process() returned, which may
		 * be the subclass's failure result.
		 */
		public void onTaskExecuted(AbstProselfTask task, Result result);
	}
	/** コンテキスト情報 **/
	protected Context context;
	/** リポジトリ情報 **/
	protected RepositoryLogin repositoryLogin;
	/** ファイルマネージャー：WebDAV処理するインターフェース **/
	protected FileManager fm;
	/** WebDavRepository：レポジトリを操作するインターフェース **/
	protected WebDavRepository wdr;
	/** このTaskが処理を終了したかどうか **/
	public boolean finishTaskFlag = false;
	
	/** Task終了通知リスナー **/
	protected OnTaskExecutedListener<Result> listener;
	/** WebAPI通信のエラーステータス **/
	protected int[] errorStatuses;

	/** process() の排他制御用ロック **/
	protected Object objLock = new Object();

	public Context getContext() {
		return context;
	}
	
	/**
	 * 通信を行うための情報をセットする
	 * 
	 * @param context 通信したい時点での Context情報
	 */
	public void setContext(Context context) {
		// Only the application context is kept, so the task holds no reference to the passed
		// component; a null argument throws NullPointerException here.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * プロセルフ WebAPIにアクセスする際のドメイン(IPアドレス)<br>
	 * ドメインを取得するには login() 実行後でなくてはならない
	 * 
	 * <pre>
	 * 192.168.0.1
	 * </pre>
	 * 
	 * @return ドメイン
	 */
	public String getDomain() {
		// Throws NullPointerException until login() or dummyLogin() has set repositoryLogin.
		return this.repositoryLogin.getDomain();
	}
	
	/**
	 * ログイン失敗時にセットされる
	 */
	public FailedProselfLoginException getFailedProselfLoginException() {
		return this.repositoryLogin.getFailedProselfLoginException();
	}
	
	/**
	 * ログイン失敗時にセットされる
	 */
	public int getLoginResponseCode() {
		// Reads the failure object stored in repositoryLogin, so it is meaningful only after a
		// login attempt has failed.
		return this.repositoryLogin.getFailedProselfLoginException().getResponseCode();
	}
	
	/**
	 * ログイン失敗時にセットされる
	 */
	public String getResponseXML() {
		return this.repositoryLogin.getFailedProselfLoginException().getResponseXML();
	}

	/**
	 * プロセルフ通信で発生したエラーのステータス
	 */
	public int[] getErrorStatuses() {
		return errorStatuses;
	}
	
	public void setErrorStatuses(int[] errorStatuses) {
		this.errorStatuses = errorStatuses;
	}
	
	/**
	 * 例外ステータスがあれば、１つ目の例外理由を、なければ-1を返す処理
	 * @return errorStatus  終了時のステータス
	 */
	public int getErrorStatus() {
		// Example: {404, 500} gives 404, while null or {} gives -1.
		return (errorStatuses != null && errorStatuses.length > 0)? errorStatuses[0]: -1;
	}
	
	/**
	 * キャッシュ済みのログイン情報を利用してファイルマネージャーを取得する
	 * 
	 * <pre>
	 *   [必須パラメータ]
	 *     repositoryType		ログイン先のリポジトリ種別
	 *     ipAddress			プロセルフのIPアドレス
	 *     bravoId				ブラボーユーザID
	 *     bravoPassword		ブラボーパスワード
	 *     remoteURL			リモート上のファイル上のURL
	 * </pre>
	 * 
	 * @param args				引数
	 * @return fm				ファイルマネージャー
	 */
	protected FileManager dummyLogin(String[] args) {
		// 引数不足の場合は終了
		if(args.length < 6) {
			return null;
		}
		
		// 引数から対応する変数にセット
		String repositoryType = args[1];
		String ipAddress = args[2];
		String bravoId = args[3];
		String bravoPass = args[4];
		//URLを正規化(先頭にスラッシュつける)
		String urlPath = PathUtils.getNormalizedPath(args[5]);
		
		// type is fixed at 0. It is passed to createKeyString together with the credentials and
		// normalized path, so cached logins are looked up per combination of these values.
		int type = 0;
		
		// 再ログインが必要の場合(IPアドレス、ブラボーIDに変更に場合など)の制御用
		String key = ProselfApp.createKeyString(type, repositoryType, ipAddress, bravoId, bravoPass, urlPath);
		
		// A cached RepositoryLogin is reused as it is, without calling login() on it again.
		this.repositoryLogin = ProselfApp.getRepositoryLogin(key);
		
		FileManager fromApp = null;
		boolean errorFlag = false;
		int repositoryLoginResult;
		if (this.repositoryLogin == null) {
			this.repositoryLogin = new RepositoryLogin(context, type, repositoryType, ipAddress, bravoId, bravoPass, urlPath);
			// A result of 0 counts as success; any other value is a failure, and the method then
			// returns null.
			repositoryLoginResult = this.repositoryLogin.login();
			if (repositoryLoginResult == 0) {
				fm = this.repositoryLogin.getFileManager();
				wdr = this.repositoryLogin.getWebDavRepository();
				fromApp = fm;
			} else {
				errorFlag = true;
			}
			// Only a successful RepositoryLogin is cached. After a failure, a later call with the
			// same key logs in again.
			if (!errorFlag) {
				ProselfApp.setRepositoryLogin(key, this.repositoryLogin);
			}
		}else{
			fm = this.repositoryLogin.getFileManager();
			wdr = this.repositoryLogin.getWebDavRepository();
			fromApp = fm;
		}
		
		//ログインに失敗した場合は null を返す
		if(errorFlag){
			return null;
		}
		
		// Unlike login(), this method does not clear the login-info preferences.
		return fromApp;
	}
	
	
	/**
	 * 引数の最小パラメータの存在チェックと
	 * プロセルフへのログイン
	 * を行い、ログインの成否を返す処理
	 * 
	 * <pre>
	 *   [必須パラメータ]
	 *     repositoryType		ログイン先のリポジトリ種別
	 *     ipAddress			プロセルフのIPアドレス
	 *     bravoId				ブラボーユーザID
	 *     bravoPassword		ブラボーパスワード
	 *     remoteURL			リモート上のファイル上のURL
	 * </pre>
	 * 
	 * @param args				引数
	 * @return isLogin			ログイン結果
	 */
	protected boolean login(String[] args) {
		// Does the same lookup and caching as dummyLogin() but reports the outcome as a boolean; a
		// cache hit returns true without calling login() on the cached object.
		if(args.length < 6) {
			return false;
		}
		
		String repositoryType = args[1];
		String ipAddress = args[2];
		String bravoId = args[3];
		String bravoPass = args[4];
		//URLを正規化(先頭にスラッシュつける)
		String urlPath = PathUtils.getNormalizedPath(args[5]);
		
		int type = 0;
		String key = ProselfApp.createKeyString(type, repositoryType, ipAddress, bravoId, bravoPass, urlPath);

		this.repositoryLogin = ProselfApp.getRepositoryLogin(key);
		
		int repositoryLoginResult;
		boolean isLogin = true;
		if (this.repositoryLogin == null) {
			this.repositoryLogin = new RepositoryLogin(context, type, repositoryType, ipAddress, bravoId, bravoPass, urlPath);
			repositoryLoginResult = this.repositoryLogin.login();
			if (repositoryLoginResult == 0) {
				fm = this.repositoryLogin.getFileManager();
				wdr = this.repositoryLogin.getWebDavRepository();
			}else{
				isLogin = false;
			}
			// Only a successful login is cached. A retry with identical credentials after a failure
			// calls login() again.
			if (isLogin) {
				ProselfApp.setRepositoryLogin(key, this.repositoryLogin);
			}
		}else{
			fm = this.repositoryLogin.getFileManager();
			wdr = this.repositoryLogin.getWebDavRepository();
		}

		//"login-info" の保存領域を空にする
		SharedPreferences sp = context.getSharedPreferences("login-info", android.content.Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		
		return isLogin;
	}
	
	@Override
	protected Result doInBackground(Params... params) {
		// GetResourceTask reads as finished from the moment it starts; other tasks read as
		// unfinished until onPostExecute().
		if (this instanceof GetResourceTask) {
			finishTaskFlag = true;
		} else {
			finishTaskFlag = false;
		}
		
		// The returned value is discarded; process() gets its own default.
		getDefaultResult();
		// objLock is a per-instance field, so this lock only serializes process() calls made on
		// the same task object, not calls across tasks.
		synchronized (objLock) {
			return process(params);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		// The flag is set before the listener is notified, so the listener already sees the task
		// as finished.
		finishTaskFlag = true;
		
		if(listener != null) {
			listener.onTaskExecuted(AbstProselfTask.this, result);
		}
		super.onPostExecute(result);
	}

	/**
	 * onPostExecute() によってイベント通知するリスナー設定処理
	 * 
	 * @param listener 終了通知を受け取るためのリスナー
	 */
	public void setOnTaskExecutedListener(OnTaskExecutedListener<Result> listener) {
		this.listener = listener;
	}
	
	/**
	 * プロセルフとの通信時に利用されるヘッダー設定のデフォルト処理
	 * 
	 * @return headers ヘッダー情報
	 */
	protected HashMap createHeaders() {
		return RepositoryLogin.createHeaders();
	}
	
	/**
	 * プロセルフとの Optionsリクエスト発行時に利用されるヘッダー設定のデフォルト処理
	 * 
	 * <pre>
	 * [デフォルトの挙動]
	 *   createHeaders() のみ呼び出す
	 * </pre>
	 * 
	 * @return headers ヘッダー情報
	 */
	protected HashMap createOptionsHeaders() {
		return this.createHeaders();
	}
	
	/**
	 * プロセルフ上で取得する ファイル・フォルダ情報のプロパティ情報のデフォルト処理
	 * 
	 * <pre>
	 * [デフォルトの挙動]<br>
	 *  指定された元のプロパティ情報をそのまま返す<br>
	 *  ただし、サムネイルは設定で利用する場合のみ含める<br>
	 * </pre>
	 * 
	 * @param names 取得したいプロパティ情報
	 * @return props プロパティ情報
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Vector createFileProperties(Hashtable names) {
		Vector props = new Vector();
		// The output order follows the Hashtable's enumeration, which has no defined order. A
		// thumbnail name is dropped unless the preference enables thumbnails; for example {A,
		// thumbnail} with thumbnails off yields only A.
		for(Enumeration propEnum = names.elements(); propEnum.hasMoreElements();) {
			PropertyName propName = (PropertyName) propEnum.nextElement();
		
			if ("thumbnail".equals(propName.getLocalName())) {
				if (AppPreferences.isUseThumbnail(context)) {
					props.addElement(propName);
				}
			} else {
				props.addElement(propName);
			}
		}
		return props;
	}
	
	/**
	 * 公開ファイルへのアクセスURL生成処理
	 * 
	 * @return url 公開URLの接頭部分
	 */
	protected String getPublicUrlPrefix() {
		// Requires a prior login, because the prefix comes from repositoryLogin's property map.
		return PathUtils.getPublicUrlPrefix(this.repositoryLogin.getAbstPropertyMap());
	}

	/**
	 * doInBackground() の終端での戻り値処理
	 * サブクラスは 大まかな Taskとしての処理を行う
	 * 
	 * @return result 処理結果
	 */
	abstract protected Result process(Params... args);

	/**
	 * エラーが発生した場合に process() から返される値
	 * サブクラスでオーバーライドする
	 * 
	 * @return result 定義した異常な処理結果
	 */
	abstract protected Result getDefaultResult();
	
}
