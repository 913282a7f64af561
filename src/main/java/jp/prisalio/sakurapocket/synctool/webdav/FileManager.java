/*
 * Wraps the WebDAV operations inherited from WebDavManager for file work. Each public method whose
 * name ends in R first turns its client-relative path arguments into absolute ones through
 * repository.getAbsolutePath, then delegates to an inherited or sibling call. Listing and
 * searching share the static fileProperties table. listBasic sends it as a depth-1 PROPFIND and
 * searchBasic as a SEARCH selection, and both flatten each response into a map from property local
 * name to string, with getlastmodified reformatted as yyyy/MM/dd HH:mm:ss. Folder type lookups
 * check a cache kept on the repository and fill it with a depth-0 PROPFIND on a miss.
 */
package jp.prisalio.sakurapocket.synctool.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import jp.prisalio.sakurapocket.synctool.filedownload.FileDownLoadProcessor;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.synctool.util.StringUtil;
import jp.prisalio.sakurapocket.synctool.webdav.constants.CollectionConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.PropFileConstants;
import jp.prisalio.sakurapocket.synctool.webdav.exception.CopyException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MkcolException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MoveException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProppatchException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutCanceledException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutException;
import jp.prisalio.sakurapocket.synctool.webdav.util.FolderNameSet;
import jp.prisalio.sakurapocket.synctool.webdav.util.SearchUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.apache.webdav.lib.search.CompareOperator;
import org.apache.webdav.lib.search.SearchLimit;
import org.apache.webdav.lib.search.SearchOrderBy;
import org.apache.webdav.lib.search.SearchRequest;
import org.apache.webdav.lib.search.SearchScope;
import org.apache.webdav.lib.search.result.SearchQueryResult;
import org.apache.webdav.lib.search.result.SearchResult;

public class FileManager extends WebDavManager implements PropFileConstants,
		CollectionConstants {
	private static Logger logger = Logger.getLogger(FileManager.class);

	/**
	 * Keyed by local name only, so two properties with the same local name in different namespaces
	 * would overwrite each other. The keys serve both as the request list and as the filter for
	 * which returned properties reach the result maps. Six entries are in the DAV: namespace and
	 * eleven in a vendor namespace.
	 */
	protected static Hashtable fileProperties = new Hashtable();
	static {
		fileProperties.put("displayname", new PropertyName("DAV:",
				"displayname"));
		fileProperties.put("getcontentlength", new PropertyName("DAV:",
				"getcontentlength"));
		fileProperties.put("getcontenttype", new PropertyName("DAV:",
				"getcontenttype"));
		fileProperties.put("resourcetype", new PropertyName("DAV:",
				"resourcetype"));
		fileProperties.put("getlastmodified", new PropertyName("DAV:",
				"getlastmodified"));
		fileProperties.put("lockdiscovery", new PropertyName("DAV:",
				"lockdiscovery"));
		fileProperties.put("publicaddress", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "publicaddress"));
		fileProperties.put("expire", new PropertyName("http://www.northgrid.co.jp/proself/",
				"expire"));
		fileProperties.put("readonly", new PropertyName("http://www.northgrid.co.jp/proself/",
				"readonly"));
		fileProperties.put("foldertype", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "foldertype"));
		fileProperties.put("publictype", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "publictype"));
		fileProperties.put("filecomment", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "filecomment"));
		fileProperties.put("publiccomment", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "publiccomment"));
		fileProperties.put("publicmode",
				new PropertyName("http://www.northgrid.co.jp/proself/", "publicmode"));
		fileProperties.put("publicapproval_status", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "publicapproval_status"));
		fileProperties.put("versioncontrol", new PropertyName(
				"http://www.northgrid.co.jp/proself/", "versioncontrol"));
		fileProperties.put("report", new PropertyName("http://www.northgrid.co.jp/proself/",
				"report"));

	}

	protected static Constructor fileManagerConstructor = null;

	protected FileManager(WebDavRepository bean) {
		super(bean);
	}

	/**
	 * Assigns repository directly from the bean after construction. Returns null when construction
	 * throws SecurityException or IllegalArgumentException, which are only logged, so callers need
	 * a null check.
	 */
	public static FileManager newIncetance(WebDavRepository bean) {
		try {
			FileManager manager = new FileManager(bean);
			manager.repository = bean;
			return manager;
		} catch (SecurityException e) {
			logger.error(e, e);
		} catch (IllegalArgumentException e) {
			logger.error(e, e);
		}
		return null;
	}

	/**
	 * 指定のPathが存在するか。
	 * 
	 * @param path
	 * @return
	 * @throws HttpClientException
	 */
	public boolean existsPathR(String path) throws PropfindException,
			HttpClientException, MethodException {
		return this.existsPath(repository.getAbsolutePath(path));
	}

	/**
	 * The two-argument form leaves the namespace to the inherited getPropfindValue; the overload
	 * below passes it explicitly.
	 */
	public String getPropfindValueR(String targetPath, String propertyName)
			throws PropfindException, MethodException, HttpClientException {
		return getPropfindValue(repository.getAbsolutePath(targetPath),
				propertyName);
	}

	public String getPropfindValueR(String targetPath, String propertyNameSpace,
			String propertyName) throws PropfindException, MethodException,
			HttpClientException {
		return getPropfindValue(repository.getAbsolutePath(targetPath),
				propertyNameSpace, propertyName);
	}

	/**
	 * 指定のパスを削除する(相対パス=クライアントが見ている絶対値)
	 * 
	 * @param path
	 * @throws HttpClientException
	 */
	public void deleteR(String path) throws MethodException,
			HttpClientException {
		this.delete(repository.getAbsolutePath(path));
	}

	/**
	 * Unlike deleteR, the path is used as already absolute, and the DELETE carries an extra
	 * X-NG-SCHEDULE header with an empty value.
	 */
	public void deleteInSchedule(String path) throws MethodException,
			HttpClientException {
		HashMap headers = new HashMap();
		headers.put("X-NG-SCHEDULE", "");
		this.delete(path, headers);
	}

	public void mkcolR(String path) throws MkcolException, MethodException,
			HttpClientException {
		mkcol(repository.getAbsolutePath(path));
	}

	public void copyR(String source, String destination) throws CopyException,
			MethodException, HttpClientException {
		copy(repository.getAbsolutePath(source), repository
				.getAbsolutePath(destination));
	}

	public void copyR(String source, String destination, int depth)
			throws CopyException, MethodException, HttpClientException {
		copy(repository.getAbsolutePath(source), repository
				.getAbsolutePath(destination), depth);
	}

	/**
	 * moveR and renameR both call move with absolute paths and differ only in the third argument:
	 * true here, false in renameR.
	 */
	public void moveR(String source, String destination) throws MoveException,
			MethodException, HttpClientException, SocketTimeoutException {
		move(repository.getAbsolutePath(source), repository
				.getAbsolutePath(destination), true);
	}

	public void renameR(String source, String destination)
			throws MoveException, MethodException, HttpClientException,
			SocketTimeoutException {
		move(repository.getAbsolutePath(source), repository
				.getAbsolutePath(destination), false);
	}

	/**
	 * parentPath 下に uploadFileName として配置する。
	 * 
	 * @param parentPath
	 *            親パス
	 * @param uploadFileName
	 *            アップロードするファイル名
	 * @throws PutCanceledException
	 * @throws PutException
	 * @throws IOException
	 */
	public void putR(String parentPath, String uploadFileName,
			InputStream inStream, long contentLength, boolean overwrite)
			throws PutException, PutCanceledException, MethodException,
			HttpClientException, IOException {
		// Only the parent directory is converted; uploadFileName goes to put unchanged and is
		// combined with the absolute parent there.
		String path = this.repository.getAbsolutePath(parentPath);
		put(path, uploadFileName, inStream, contentLength, overwrite);
	}

	/**
	 * 
	 * @param processor
	 *            途中経過を表示する簡易Socket
	 * @param filepath
	 *            ファイル ユーザーから見えているフルパスを含むファイル名 上のPropertyからとってきた情報
	 * @param localPath
	 *            保存する
	 */
	public void getFileR(FileDownLoadProcessor processor, String filepath,
			String localPath) throws MethodException, HttpClientException {
		// Plain download with no hash check: assertHash is null, resumeSensitive is false, and
		// getFile then passes a null hashAttribute to getMethod.
		this.getFile(processor, repository.getAbsolutePath(filepath), localPath,
				null, false);
	}

	/**
	 * 
	 * @param processor
	 *            途中経過を表示する簡易Socket
	 * @param filepath
	 *            ファイル ユーザーから見えているフルパスを含むファイル名 上のPropertyからとってきた情報
	 * @param localPath
	 *            保存する
	 * @throws HttpClientException
	 */
	public void getFileR(FileDownLoadProcessor processor, String filepath,
			String localPath, String assertHash, boolean resumeSensitive,
			String hashAttribute) throws MethodException, HttpClientException {
		this.getFile(processor, repository.getAbsolutePath(filepath), localPath,
				assertHash, resumeSensitive, hashAttribute);
	}

	public void lockR(String filepath) throws MethodException,
			HttpClientException {
		lock(repository.getAbsolutePath(filepath));
	}

	public void unlockR(String filepath, String token) throws MethodException,
			HttpClientException {
		unlock(repository.getAbsolutePath(filepath), token);
	}

	public LockDiscoveryProperty getLockR(String filepath)
			throws HttpClientException, MethodException {
		// Returns the lock discovery result for the absolute path; no lock is taken or released.
		return lockfindMethod(repository.getAbsolutePath(filepath));
	}

	/**
	 * filepath here is already absolute. This form is equivalent to the six-argument overload with
	 * a null hashAttribute.
	 */
	public void getFile(FileDownLoadProcessor processor, String filepath,
			String localPath, String assertHash, boolean resumeSensitive)
			throws MethodException, HttpClientException {
		this.getMethod(processor, filepath, localPath, assertHash,
				resumeSensitive, null);
	}

	public void getFile(FileDownLoadProcessor processor, String filepath,
			String localPath, String assertHash, boolean resumeSensitive,
			String hashAttribute) throws MethodException, HttpClientException {
		this.getMethod(processor, filepath, localPath, assertHash,
				resumeSensitive, hashAttribute);
	}

	/*
	 * ファイル一覧情報のproperty取得 まとめてとれるので
	 */
	public Enumeration propfindR(String targetPath, int depth,
			Vector propertyNames) throws PropfindException, MethodException,
			HttpClientException {
		return this.propfind(repository.getAbsolutePath(targetPath), depth,
				propertyNames);
	}

	public Enumeration propfindR(String targetPath, int depth,
			Vector propertyNames, HashMap bindHeaders)
			throws PropfindException, MethodException, HttpClientException {
		return this.propfind(repository.getAbsolutePath(targetPath), depth,
				propertyNames, bindHeaders);
	}

	/**
	 * Sends a depth-0 PROPFIND for displayname only, with an X-NG-GET-QUOTA header. The quota is
	 * read back from the same bindHeaders map, so the result differs from the empty string sent
	 * only if propfindMethod writes a response value into that map. The path is used as given, not
	 * converted.
	 */
	public String getQuotaString(String path) throws PropfindException,
			MethodException, HttpClientException {
		Vector propertyVec = new Vector();
		propertyVec.add(new PropertyName("DAV:", "displayname"));

		HashMap bindHeaders = new HashMap();
		bindHeaders.put("X-NG-GET-QUOTA", "");
		try {
			propfindMethod(path, 0, propertyVec, bindHeaders);
		} catch (MethodException e) {
			// A 404 is tolerated so a missing path still returns the header entry; any other
			// status is rethrown.
			if (e.getNumber() != 404) {
				throw e;
			}
		}

		return (String) bindHeaders.get("X-NG-GET-QUOTA");
	}

	public Vector propfindallR(String targetPath) throws PropfindException,
			MethodException, HttpClientException {
		return this.propfindall(repository.getAbsolutePath(targetPath));
	}

	public ArrayList propfindlist(String targetPath) throws PropfindException,
			MethodException, HttpClientException {
		// Returns null rather than an empty list when no children are found. Since listBasic drops
		// the target itself, an empty folder gives null.
		ArrayList list = (ArrayList) this.listBasic(targetPath, null);
		if (list.size() != 0) {
			return list;
		} else {
			return null;
		}
	}

	public ArrayList propfindlist(String targetPath, HashMap bindHeaders)
			throws PropfindException, MethodException, HttpClientException {
		ArrayList list = (ArrayList) this.listBasic(targetPath, bindHeaders);

		if (list.size() != 0) {
			return list;
		} else {
			return null;
		}
	}

	public SearchQueryResult searchlist(String targetPath,
			ArrayList excludeDirs, String fileNamePrefix, int searchStart,
			int searchLimit) throws PropfindException, MethodException,
			HttpClientException {

		SearchQueryResult list = searchBasic(targetPath,
				excludeDirs, fileNamePrefix, searchStart, searchLimit);
		// ここでリストを確認
		if (list.getResultCount() != 0) {
			return list;
		} else {
			return null;
		}
	}

	public ArrayList getFileList(String path) throws PropfindException,
			MethodException, HttpClientException {
		// The path is passed to listName without conversion to an absolute path.
		return this.listName(path);
	}

	protected ArrayList<HashMap<String, String>> listBasic(String targetPath,
			HashMap bindHashMap) throws PropfindException, MethodException,
			HttpClientException {
		// Every fileProperties entry is requested. Hashtable order is unspecified, which is
		// harmless because results are keyed by name.
		Vector vecpro = new Vector();
		Enumeration keys = fileProperties.elements();
		while (keys.hasMoreElements()) {
			vecpro.addElement(keys.nextElement());
		}

		// Enumerationでレスポンスが返ってくる
		Enumeration ret = null;
		// Depth 1 yields the target itself plus its immediate children; bindHashMap may be null.
		ret = this.propfindMethod(targetPath, 1, vecpro, bindHashMap);

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		String domain = repository.getDomain();
		// Decoded href of the target with any trailing slash removed, compared below so the
		// target's own entry is left out. For example, targetPath /a/b/ gives domain +
		// normalize("/a/b").
		String target = domain
				+ normalize(targetPath.endsWith("/") ? targetPath.substring(0,
						targetPath.length() - 1) : targetPath);
		// The /system entry directly under the repository root. It can only match as a child when
		// the root itself is listed.
		String scheduleDir = domain + normalize("/system");

		while (ret.hasMoreElements()) {
			ResponseEntity res = (ResponseEntity) ret.nextElement();

			String hrefValue = res.getHref();
			try {
				// Hrefs come back percent-encoded and are compared in decoded form. If decoding
				// fails, the error is logged and the raw href is kept for the comparison.
				hrefValue = EncodeUtil.decodePath(hrefValue);
			} catch (DecoderException e) {
				logger.error(e, e);
			}
			if (hrefValue.equals(target) || hrefValue.equals(scheduleDir)) {
				continue;
			}

			Enumeration proxi = res.getProperties();
			// httpの結果ひとつひとつがひとつのファイルに対応する。
			HashMap<String, String> listproperties = new HashMap<String, String>();

			while (proxi.hasMoreElements()) {
				Property prop = (Property) proxi.nextElement();
				// getlastmodified arrives in the HTTP date form Day, DD Mon YYYY HH:MM:SS zone, so
				// it is parsed with an English locale. It is then rewritten in the JVM default
				// time zone. An unparsable value is logged and its key is left out of the map.
				if (prop.getLocalName().equals("getlastmodified")) {
					Date date;
					try {
						date = new SimpleDateFormat(
								"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
								.parse(prop.getPropertyAsString());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");

						listproperties.put(prop.getLocalName(), sdf
								.format(date));
					} catch (ParseException e) {
						logger.error(e, e);
					}
				} else {
					// Other properties are copied only when their local name is a fileProperties
					// key. The namespace is not compared.
					if (fileProperties.containsKey(prop.getLocalName())) {
						listproperties.put(prop.getLocalName(), prop
								.getPropertyAsString());
					}
				}
			}
			// One map per response even if no property matched, so such a child appears as an
			// empty map.
			result.add(listproperties);
		}
		return result;
	}

	protected SearchQueryResult searchBasic(String targetPath,
			ArrayList<String> excludeDirs, String fileNamePrefix,
			int searchStart, int searchLimit) throws PropfindException,
			MethodException, HttpClientException {
		SearchRequest req = new SearchRequest();
		// The selection is the same fileProperties set that listBasic requests, so both methods
		// produce maps with the same keys.
		Enumeration propEnum = fileProperties.elements();
		while (propEnum.hasMoreElements()) {
			req
					.addSelection((PropertyName) propEnum.nextElement());
		}
		String absolutePath = "";
		String relativePath = "";
		try {
			// normalizeUrl of the empty string becomes the SEARCH request target, while the target
			// path becomes a depth-1 scope, so only immediate children are searched. If either
			// call throws, the error is logged and empty strings are used.
			absolutePath = normalizeUrl("");
			relativePath = normalizeUrl(targetPath);
		} catch (Exception e) {
			logger.error(e, e);
		}
		req.addScope(new SearchScope(relativePath, 1));

		// タイトルを接頭として検索
		PropertyName displayNameProp = new PropertyName("DAV:",
				"displayname");
		// Conditions ANDed together: displayname LIKE fileNamePrefix followed by an asterisk,
		// passed through SearchUtil.replaceLike, and displayname not equal to system or .history.
		// The replaceAll strips the slash, so "/system" becomes "system".
		ArrayList where = new ArrayList();
		where.add(req.compare(CompareOperator.LIKE, displayNameProp,
				SearchUtil.replaceLike(fileNamePrefix + "*")));

		// スケジュールを除外
		where.add(req.not(req.compare(CompareOperator.EQ, displayNameProp,
				"/system".replaceAll("/", ""))));

		// 変更履歴を除外
		where.add(req.not(req.compare(CompareOperator.EQ, displayNameProp,
				"/.history".replaceAll("/", ""))));

		// Exclusions compare against displayname by exact equality, so entries must be bare folder
		// names, not paths.
		if (excludeDirs != null) {
			// 指定のディレクトリを除外
			for (int i = 0; i < excludeDirs.size(); i++) {
				where.add(req.not(req.compare(CompareOperator.EQ,
						displayNameProp, excludeDirs.get(i))));
			}
		}
		req.setWhereExpression(req.and(where));

		// Results come back sorted ascending by DAV:displayname.
		SearchOrderBy order = new SearchOrderBy(SearchOrderBy.ASCENDING);
		order.addOrderBy("displayname", "DAV:",
				SearchOrderBy.ASCENDING);
		req.setOrderby(order);

		// 最大行を再設定
		SearchLimit sl = new SearchLimit(searchLimit);
		sl.setStart(searchStart);
		req.setLimit(sl);

		// 実行結果取得
		SearchResult res = searchMethod(absolutePath, req);
		Enumeration ret = res.getResponses();
		// The count reported by the SEARCH result is kept alongside the converted list in the
		// returned SearchQueryResult.
		long count = res.getResultCount();

		ArrayList<HashMap<String, String>> result;
		result = new ArrayList<HashMap<String, String>>();

		String target = targetPath;
		if (target.endsWith("/")) {
			target.substring(0, target.length() - 1);
		}

		// Same flattening as listBasic, but with no href filtering. Exclusion here rests only on
		// the where expression.
		while (ret.hasMoreElements()) {
			Enumeration proxi = ((ResponseEntity) ret.nextElement())
					.getProperties();
			// httpの結果ひとつひとつがひとつのファイルに対応する。
			HashMap<String, String> listproperties = new HashMap<String, String>();
			while (proxi.hasMoreElements()) {
				Property prop = (Property) proxi.nextElement();
				// 取得したものがstring以外の場合、変換が必須
				// 日付は文字列を整形しなおして入れる。yyyy/MM/dd HH:mm:ss
				if (prop.getLocalName().equals("getlastmodified")) {
					Date date;
					try {
						date = new SimpleDateFormat(
								"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
								.parse(prop.getPropertyAsString());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");

						listproperties.put(prop.getLocalName(), sdf
								.format(date));
					} catch (ParseException e) {
						logger.error(e, e);
					}
				} else {
					// 取得したものがstringの場合、そのまま
					if (fileProperties.containsKey(prop.getLocalName())) {
						listproperties.put(prop.getLocalName(), prop
								.getPropertyAsString());
					}
				}
			}
			result.add(listproperties);
		}

		return new SearchQueryResult(result, count);
	}

	public ArrayList propfindlistR(String targetPath) throws PropfindException,
			MethodException, HttpClientException {
		// A null path is treated as the empty relative path before conversion.
		if (targetPath == null) {
			targetPath = "";
		}
		return this.propfindlist(repository
				.getAbsolutePath(targetPath));
	}

	//
	// リペジトリ指定
	//
	public SearchQueryResult searchlistR(String targetPath,
			ArrayList excludeDirs, String fileNamePrefix, int searchStart,
			int searchLimit) throws PropfindException, MethodException,
			HttpClientException {
		// A null path is treated as the empty relative path, as in propfindlistR.
		if (targetPath == null) {
			targetPath = "";
		}
		return this.searchlist(repository.getAbsolutePath(targetPath),
				excludeDirs, fileNamePrefix, searchStart, searchLimit);
	}

	public void setPropertyR(String targetPath, String namespace,
			String propertyName, String value) throws ProppatchException,
			MethodException, HttpClientException {
		this.setProperty(repository.getAbsolutePath(targetPath), namespace,
				propertyName, value);
	}

	/**
	 * Read-only is set with the value "1" and cleared by setting an empty value, not by removing
	 * the property.
	 */
	@Deprecated
	public void changeReadonlyProperty(String targetPath, boolean readonly)
			throws ProppatchException, MethodException, HttpClientException {
		String path = repository.getAbsolutePath(targetPath);
		if (readonly) {
			this.setProperty(path, "http://www.northgrid.co.jp/proself/", "readonly", "1");
		} else {
			this.setProperty(path, "http://www.northgrid.co.jp/proself/", "readonly", "");
		}
	}

	/**
	 * Returns null when the folder set cannot be looked up; see getAbsoluteFolderNameSet.
	 */
	public String getAbsoluteFolderType(String targetPath) {
		FolderNameSet folderTypeCache = getAbsoluteFolderNameSet(targetPath);
		if (folderTypeCache == null) {
			return null;
		}
		return folderTypeCache.getType();
	}

	/**
	 * Serves from the repository cache when present. On a miss it reads foldertype and
	 * versioncontrol with a depth-0 PROPFIND, caches them and returns the cached entry.
	 * PropfindException, raised for example without read permission, returns null silently; other
	 * failures are logged. Failures are not cached, so the next call retries.
	 */
	public FolderNameSet getAbsoluteFolderNameSet(String targetPath) {
		FolderNameSet folderTypeCache = repository
				.getAbsoluteFolderTypeCache(targetPath);
		if (folderTypeCache != null) {
			return folderTypeCache;

		}
		try {
			Vector props = new Vector();
			props.add(new PropertyName("http://www.northgrid.co.jp/proself/",
					"foldertype"));
			props.add(new PropertyName("http://www.northgrid.co.jp/proself/",
					"versioncontrol"));
			// Elements of this enumeration are cast straight to Property, unlike the
			// ResponseEntity walk in listBasic. Depth 0 limits them to the target's own
			// properties.
			Enumeration responses = propfind(targetPath, 0, props);
			String folderType = null;
			String versionType = null;
			while (responses.hasMoreElements()) {
				Property prop = (Property) responses.nextElement();
				if (prop.getLocalName().equals("foldertype")) {
					folderType = prop.getPropertyAsString();
				}
				if (prop.getLocalName().equals("versioncontrol")) {
					versionType = prop.getPropertyAsString();
				}
			}
			// Cached even when one or both values are null, so a folder without these properties
			// is not queried again.
			repository.addAbsoluteFolderTypeCache(targetPath, folderType,
					versionType);
			return repository.getAbsoluteFolderTypeCache(targetPath);

		} catch (PropfindException e) {
			// 参照権限がない時などに発生
		} catch (MethodException e) {
			logger.error(e, e);
		} catch (HttpClientException e) {
			logger.error(e, e);
		}
		return null;
	}

	/**
	 * Counts non-empty path segments after normalize. For example, /a/b/ gives 2, and an empty or
	 * root path gives 0.
	 */
	public static int getFolderLevel(String targetPath) {
		String[] split = normalize(targetPath).split("/");
		int length = 0;
		for (int i = 0; i < split.length; i++) {
			if (split[i].length() <= 0) {
				continue;
			}
			length++;
		}
		return length;
	}

	/**
	 * Walks the first level non-empty segments. name is the last one kept, and path concatenates
	 * normalize of each. For example, /a/b/c at level 2 gives name b and path normalize("a") +
	 * normalize("b"). A level of 0 or less yields empty strings; a level past the depth yields the
	 * whole path.
	 */
	public static FolderNameSet getFolderLevelName(String targetPath, int level) {
		String[] split = normalize(targetPath).split("/");
		String name = "";
		String path = "";
		int index = 0;
		for (int i = 0; i < split.length; i++) {
			if (level <= index) {
				break;
			}
			if (split[i].length() <= 0) {
				continue;
			}
			name = split[i];
			path += normalize(split[i]);
			index++;
		}
		return new FolderNameSet(name, path);
	}

	/**
	 * Folder type of the ancestor at the given level. Lookup failures surface as a null return
	 * rather than as the declared exceptions.
	 */
	public FolderNameSet getFolderLevelType(String targetPath, int level)
			throws PropfindException, MethodException, HttpClientException {
		FolderNameSet folderNameSet = getFolderLevelName(targetPath, level);
		FolderNameSet folderLevelSet = getAbsoluteFolderNameSet(folderNameSet.getPath());
		return folderLevelSet;
	}

	public void changeCommentR(String comment, String filepath)
			throws ProppatchException, MethodException, HttpClientException {
		this.changeComment(comment, repository.getAbsolutePath(filepath));
	}

	/**
	 * filepath is used as absolute. initProperty must come first because it creates the list that
	 * the add calls fill.
	 */
	public void changeComment(String comment, String filepath)
			throws ProppatchException, MethodException, HttpClientException {
		BasicBatchWriter fmanager = new BasicBatchWriter(repository, this);
		fmanager.initProperty(filepath);
		// A non-empty comment is wrapped in CDATA, with any "]]>" inside rewritten to "]]&gt;" so
		// it cannot close the section early. For example, a]]>b is sent as <![CDATA[a]]&gt;b]]>. A
		// null or empty comment removes the property instead.
		if (comment != null && comment.length() > 0) {
			// コメントが存在するとき
			fmanager.addSetProperty("http://www.northgrid.co.jp/proself/", "filecomment",
					"<![CDATA["
							+ StringUtil.replaceString(comment, "]]>",
									"]]&gt;") + "]]>");
		} else {
			// コメントが存在しないとき
			fmanager.addDelProperty("http://www.northgrid.co.jp/proself/", "filecomment");
		}
		fmanager.executeProperty();
	}
	/**
	 * Returns the first entry of listProperty's list for this property cast to String, or null
	 * when the list is empty.
	 */
	public String parseCheckedIn(Property prop) {
		ArrayList parent = this.listProperty(prop);
		if (parent.size() < 1) {
			return null;
		}

		{
			return (String) parent.get(0);
		}
	}

}
