/*
 * Publishes a remote file or folder for sharing and returns the share URL, or null on any failure.
 * The setters fill task state before the task runs. process() then logs in with the positional
 * params, turns each option that was set into a server property, and sends them all in one
 * PROPPATCH through the file manager obtained at login. The URL is the base class's public URL
 * prefix plus the value found under the X-NG-SET-PUBLIC key of the header map after the request.
 * Failures are logged and, except for unexpected throwables, stored as error statuses that callers
 * read through the base class.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProppatchException;
import jp.prisalio.sakurapocket.synctool.webdav.util.PropertySet;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.StringUtils;

/**
 * ファイル・フォルダの公開に関するタスク<br>
 * 
 * <pre>
 * [必須パラメータ]
 *   repositoryType	ログイン先のリポジトリ種別
 *   ipAddress		プロセルフのIPアドレス
 *   bravoId		ブラボーユーザID
 *   bravoPassword	ブラボーパスワード
 *   remoteURL		対象ファイル又はフォルダへのフルパス
 * </pre>
 * 
 * 成功時は公開URLを、失敗時は null を返す
 */
public class WebpubTask extends AbstProselfTask<String, Integer, String> {
	
	/** 対象となる公開モード **/
	private String publicMode = null;
	
	/** 対象となる制限回数 **/
	private String countLimit = null;
	/** 対象となる制限日数 **/
	private String daysLimit = null;
	
	/** 指定パスワード **/
	private String password = null;
	/** 指定ひとことコメント **/
	private String comment = null;
	
	/** ファイル・サブフォルダの表示設定フラグ **/
	private boolean displayCheck = false;
	/** ファイルダウンロード後メール通知フラグ **/
	private boolean sendMailAfterCheck = false;
	
	/** アクセスコード認証を許可するメールアドレス **/
	private List<String> addresses = null;
	/** アクセスコード認証利用フラグ **/
	private boolean mailauth = false;
	/** 匿名ユーザ **/
	private boolean mailauth_anonymous = false;
	
	/**
	 * コンストラクタ<br>
	 * 
	 * <pre>
	 *   Taskの実行前に以下の情報を指定すること
	 *     - Context
	 * </pre>
	 * 
	 */
	public WebpubTask() {}
	
	////////////////////////////////////////
	// 以下　getter/setter　定義
	////////////////////////////////////////
	
	public String getPublicMode() {
		return publicMode;
	}
	
	public void setPublicMode(String publicMode) {
		this.publicMode = publicMode;
	}
	
	public String getCountLimit() {
		return countLimit;
	}
	
	public void setCountLimit(String countLimit) {
		this.countLimit = countLimit;
	}
	
	public String getDaysLimit() {
		return daysLimit;
	}
	
	public void setDaysLimit(String daysLimit) {
		this.daysLimit = daysLimit;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public boolean isDisplayCheck() {
		return displayCheck;
	}
	
	public void setDisplayCheck(boolean displayCheck) {
		this.displayCheck = displayCheck;
	}
	
	public boolean isSendMailAfterCheck() {
		return sendMailAfterCheck;
	}
	
	public void setSendMailAfterCheck(boolean sendMailAfterCheck) {
		this.sendMailAfterCheck = sendMailAfterCheck;
	}
	
	public List<String> getAddress() {
		return addresses;
	}
	
	public void setAddress(List<String> addresses) {
		this.addresses = addresses;
	}
	
	public boolean isMailauth() {
		return mailauth;
	}
	
	public void setMailauth(boolean mailauth) {
		this.mailauth = mailauth;
	}

	public boolean isMailauthAnonymous() {
		return mailauth_anonymous;
	}
	
	public void setMailauthAnonymous(boolean mailauth_anonymous) {
		this.mailauth_anonymous = mailauth_anonymous;
	}
	
	/**
	 * Takes the base request headers and adds X-NG-SET-PUBLIC with an empty value. process()
	 * passes this same map to proppatch and reads that key back afterwards as the URL suffix, so
	 * the key must stay in the map that is sent.
	 */
	public HashMap createProppatchHeaders() {
		HashMap headers = super.createHeaders();
		headers.put("X-NG-SET-PUBLIC", "");
		return headers;
	}

	/**
	 * Expects params[1]..params[5] to be repository type, address, user ID, password and remote
	 * URL; params[0] is not read here. With five or fewer params, or when login fails, no request
	 * is made and null is returned.
	 */
	@Override
	protected String process(String... params) {
		String result = getDefaultResult();
		boolean isLogin = false;

		//パラメータ不足やパラメータの不正時の処理
		if (params.length > 5) {
			//プロセルフへのログイン
			isLogin = login(params);
		}
		
		// The domain is stripped from the normalized full URL so the PROPPATCH targets a
		// server-relative path; getDomain() works here only because login() has set
		// repositoryLogin.
		if (isLogin) {
			//フルパスから、ドメイン名を削除したパスを取得する
			String path = PathUtils.removeDomain(getDomain(), PathUtils.getNormalizedPath(params[5]));
			
			try {
				// The prefix is derived from the logged-in repository's property map and is joined
				// with the header value once the PROPPATCH returns.
				String prefix = super.getPublicUrlPrefix();
				
				HashMap headers = createProppatchHeaders();

				// 設定するプロパティ設定
		       	Vector<PropertySet> props = new Vector<PropertySet>();
		       	// The count and days limits are sent whenever they are non-null, even when empty,
		       	// while the password and comment are also skipped when empty.
		       	if(getCountLimit() != null) {
		       		props.add(new PropertySet("deleteafterdownload", "http://www.northgrid.co.jp/proself/", getCountLimit(), true));
		       	}
		       	if(getDaysLimit() != null) {
		       		// The day count is converted by StringUtils into an expiry date string before
		       		// sending.
		       		props.add(new PropertySet("publicexpire", "http://www.northgrid.co.jp/proself/", StringUtils.getExpireDateStr(getDaysLimit()), true));
		       	}
		       	if(getPassword() != null && !"".equals(getPassword())) {
		       		props.add(new PropertySet("password", "http://www.northgrid.co.jp/proself/", getPassword(), true));
		       	}
		       	if(getComment() != null && !"".equals(getComment())) {
		       		props.add(new PropertySet("publiccomment", "http://www.northgrid.co.jp/proself/", StringUtils.getCDATAString(getComment()), true));
		       	}
		       	// Mode "upload" sends publicmode and, when displayCheck is on,
		       	// publicfilenotvisible=1. Any other mode, null included, sends no publicmode and
		       	// adds publicsubfoldernotvisible=0 only when displayCheck is off.
		       	if("upload".equals(getPublicMode())) {
		       		props.add(new PropertySet("publicmode", "http://www.northgrid.co.jp/proself/", "upload", true));
		       		if(isDisplayCheck()) {
			       		props.add(new PropertySet("publicfilenotvisible", "http://www.northgrid.co.jp/proself/", "1", true));
		       		}
		       	} else {
		       		if(!isDisplayCheck()) {
			       		props.add(new PropertySet("publicsubfoldernotvisible", "http://www.northgrid.co.jp/proself/", "0", true));
		       		}
		       	}
		       	if(isSendMailAfterCheck()) {
		       		props.add(new PropertySet("sendmailafterdownload", "http://www.northgrid.co.jp/proself/", "1", true));
		       	}
		       	// With anonymous mail auth, only the anonymous flag is sent and the address list
		       	// is ignored; otherwise each non-empty address becomes its own numbered property.
		       	if(isMailauth()) {
		       		props.add(new PropertySet("public_mailauth", "http://www.northgrid.co.jp/proself/", "1", true));
		       		if(isMailauthAnonymous()) {
		       			props.add(new PropertySet("public_mailauth_anonymous", "http://www.northgrid.co.jp/proself/", "1", true));
		       		} else {
		       			if(getAddress() != null) {
		       				// cnt advances only for non-empty addresses, so the suffixes stay
		       				// contiguous: for ["a", "", "b"] the properties are
		       				// public_mailauth_mailaddress_set_0 = a and
		       				// public_mailauth_mailaddress_set_1 = b.
		       				int cnt = 0;
		       	        	for(String address : getAddress()) {
		       	        		if(address.length() > 0) {
		       	        			props.add(new PropertySet("public_mailauth_mailaddress_set_"+String.valueOf(cnt), "http://www.northgrid.co.jp/proself/", StringUtils.getCDATAString(address), true));
		       	        			cnt++;
		       	        		}
		       	        	}
		       	        }
	                }
		       	}
			    // headers is read again right after this call, so the same map object must be
			    // passed here and used on the next line.
			    fm.proppatch(path, props, headers);
			    //公開されたURLを作成し、レスポンスヘッダより取り出し結果にセットする
			    result = prefix + (String)headers.get("X-NG-SET-PUBLIC");
			} catch (PropfindException e) {
				// PropfindException statuses are stored exactly as given, with no fallback to the
				// exception number.
				setErrorStatuses(e.getErrorStatuses());
				result = getDefaultResult();
				String tag = getClass().getCanonicalName();
				String message = e.getClass().getSimpleName() + ":" + e.getMessage();
				Log.w(tag, message);
			} catch (ProppatchException e) {
				int[] errorStatus = e.getErrorStatuses();
				// When the exception carries no statuses (null or an empty array), its number
				// alone becomes the list, so {} turns into {e.getNumber()} and getErrorStatus()
				// returns that number instead of -1.
				errorStatus = (errorStatus == null || errorStatus.length < 1)? new int[]{e.getNumber()}: errorStatus;
				setErrorStatuses(errorStatus);
				result = getDefaultResult();
				String tag = getClass().getCanonicalName();
				String message = e.getClass().getSimpleName() + ":" + e.getMessage();
				Log.w(tag, message);
			} catch (MethodException e) {
				int[] errorStatus = e.getErrorStatuses();
				errorStatus = (errorStatus == null || errorStatus.length < 1)? new int[]{e.getNumber()}: errorStatus;
				setErrorStatuses(errorStatus);
				result = getDefaultResult();
				String tag = getClass().getCanonicalName();
				String message = e.getClass().getSimpleName() + ":" + e.getMessage();
				Log.w(tag, message);
			} catch (HttpClientException e) {
				setErrorStatuses(new int[]{e.getNumber()});
				result = getDefaultResult();
				String tag = getClass().getCanonicalName();
				String message = e.getClass().getSimpleName() + ":" + e.getMessage();
				Log.w(tag, message);
			} catch (Throwable e) {
				// Any other throwable leaves errorStatuses as it was, so getErrorStatus() may
				// still give -1 or an earlier status.
				result = getDefaultResult();
				String tag = getClass().getCanonicalName();
				String message = e.getClass().getSimpleName() + ":" + e.getMessage() + "(" + e.getCause() + ")";
				Log.w(tag, message);
			}
		}
		return result;
	}

	/**
	 * Null is the value process() starts from and returns on every failure path.
	 */
	@Override
	protected String getDefaultResult() {
		return null;
	}

}
