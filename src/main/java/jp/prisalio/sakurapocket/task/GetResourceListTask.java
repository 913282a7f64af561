/*
 * Lists the files and folders one level below a repository folder over WebDAV and works out what
 * the signed-in user may do there. process logs in, normalizes the folder taken from params[5],
 * then calls getResourceList, which sends a depth-1 PROPFIND asking for every name in
 * fileProperties and turns each child entry into a RepositoryResource. The folder's own entry sets
 * the writable flag, which checkPermission then reads while it sends OPTIONS and fills
 * permissionMap, so the two calls must run in that order. Any failure in either call yields a null
 * result and resets writable to false.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

import org.apache.commons.codec.DecoderException;
import com.belladati.httpclientandroidlib.client.ClientProtocolException;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;

/**
 * The result is the child resource list; writable and permissionMap are side results left on the
 * instance and exposed through the getters below.
 */
public class GetResourceListTask extends
		AbstProselfTask<String, Integer, ArrayList<IResource>> 
{
	private static final String NAMESPACE = "http://www.northgrid.co.jp/proself/";

	/**
	 * Maps each property's local name to its qualified PropertyName. The static block fills it
	 * once, and getResourceList passes the whole table to createFileProperties for the listing
	 * PROPFIND. The first six entries use the standard DAV: namespace and the rest use NAMESPACE.
	 */
	protected static Hashtable fileProperties = new Hashtable();
	
	/**
	 * Set by getResourceList from the listed folder's foldertype and then copied into
	 * permissionMap; every error path in process puts it back to false.
	 */
	private boolean writable = false;
	
	/**
	 * Null until checkPermission runs; afterwards it maps header or feature names to "1" (allowed)
	 * or "0".
	 */
	private HashMap<String, String> permissionMap;

	@Override
	public HashMap createOptionsHeaders(){
		// Starts from the base headers and adds the four feature headers with null values.
		// checkPermission treats a key whose value is still null after the OPTIONS call as not
		// granted.
		HashMap headers = super.createHeaders();
		headers.put("X-NG-Publicweb-Enable",null);
		headers.put("X-NG-Readonly-Enable",null);
		headers.put("X-NG-Sendmail-Enable",null);
		headers.put("X-NG-Proself-Enable",null);
		return headers;
	}

	public HashMap createPropfindHeaders(){
		// The empty value is a placeholder; checkWritable reads this key back from the same map
		// and compares it with "false".
		HashMap headers = super.createHeaders();
		headers.put("X-NG-CHECK-WRITABLE","");
		return headers;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}


	public HashMap<String, String> getPermissionMap() {
		return permissionMap;
	}

	public void setPermissionMap(HashMap<String, String> permissionMap) {
		this.permissionMap = permissionMap;
	}


	static {

		fileProperties.put("displayname", new PropertyName("DAV:", "displayname"));
		fileProperties.put("getcontentlength", new PropertyName("DAV:", "getcontentlength"));
		fileProperties.put("getcontenttype", new PropertyName("DAV:", "getcontenttype"));
		fileProperties.put("resourcetype", new PropertyName("DAV:", "resourcetype"));
		fileProperties.put("getlastmodified", new PropertyName("DAV:", "getlastmodified"));
		fileProperties.put("lockdiscovery", new PropertyName("DAV:", "lockdiscovery"));
		fileProperties.put("publicaddress", new PropertyName(NAMESPACE, "publicaddress"));
		fileProperties.put("expire", new PropertyName(NAMESPACE, "expire"));
		fileProperties.put("readonly", new PropertyName(NAMESPACE, "readonly"));
		fileProperties.put("foldertype", new PropertyName(NAMESPACE, "foldertype"));
		fileProperties.put("publictype", new PropertyName(NAMESPACE, "publictype"));
		fileProperties.put("filecomment", new PropertyName(NAMESPACE, "filecomment"));
		fileProperties.put("publiccomment", new PropertyName(NAMESPACE, "publiccomment"));
		fileProperties.put("publicmode", new PropertyName(NAMESPACE, "publicmode"));
		fileProperties.put("publicapproval_status", new PropertyName(NAMESPACE, "publicapproval_status"));
		fileProperties.put("versioncontrol", new PropertyName(NAMESPACE, "versioncontrol"));
		fileProperties.put("report", new PropertyName(NAMESPACE, "report"));
		fileProperties.put("thumbnail", new PropertyName(NAMESPACE, "thumbnail"));
		fileProperties.put("shareaddress", new PropertyName(NAMESPACE, "shareaddress"));
		fileProperties.put("abstractpath", new PropertyName(NAMESPACE, "abstractpath"));
		fileProperties.put("shareowner", new PropertyName(NAMESPACE, "shareowner"));
		fileProperties.put("shareownerfullname", new PropertyName(NAMESPACE, "shareownerfullname"));
		fileProperties.put("share_readonly", new PropertyName(NAMESPACE, "share_readonly"));
		fileProperties.put("share_sendmail", new PropertyName(NAMESPACE, "share_sendmail"));
		fileProperties.put("sharetype", new PropertyName(NAMESPACE, "sharetype"));
		fileProperties.put("share_userid", new PropertyName(NAMESPACE, "share_userid"));
		fileProperties.put("share_userid_readonly_set", new PropertyName(NAMESPACE, "share_userid_readonly_set"));
		fileProperties.put("share_userid_set", new PropertyName(NAMESPACE, "share_userid_set"));
		fileProperties.put("share_userid_remove", new PropertyName(NAMESPACE, "share_userid_remove"));
	}

	@Override
	protected ArrayList<IResource> getDefaultResult() {
		return null;
	}

	@Override
	protected ArrayList<IResource> process(String... params) {

		// Stays null unless both calls below succeed; fewer than six params or a failed login
		// return null at once.
		ArrayList<IResource> result = getDefaultResult();

		if (params.length > 5) {
			if (login(params)) {
				// params[1] is taken as the user name and params[5] as the folder, whose path is
				// normalized and has the domain prefix stripped so that it is relative to
				// getDomain().
				String user = params[1];
				String folderPath = PathUtils
						.removeDomain(getDomain(), PathUtils.getNormalizedPath(params[5]));
				try {
					/* リポジトリからファイルとフォルダの一覧の取得 */
					result = getResourceList(folderPath);

					// Must follow getResourceList, because it records the writable flag that the
					// listing has just set.
					this.checkPermission(user);

				} catch (PropfindException e) {
					// Each handler discards any list already built, so a failure inside
					// checkPermission also drops a successful listing, and each clears writable.
					// Only PropfindException and MethodException pass their error statuses on to
					// the base task.
					setErrorStatuses(e.getErrorStatuses());
					result = getDefaultResult();
					this.writable = false;
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				} catch (MethodException e) {
					setErrorStatuses(e.getErrorStatuses());
					result = getDefaultResult();
					this.writable = false;
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":"
									+ e.getStackTrace()[0]);
				} catch (HttpClientException e) {
					e.getNumber();
					result = getDefaultResult();
					this.writable = false;
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				} catch (DecoderException e) {
					result = getDefaultResult();
					this.writable = false;
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				} catch (Throwable e) {
					result = getDefaultResult();
					this.writable = false;
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * FUNCTION:権限の制御情報を取得する。
	 * @param user ユーザ名
	 * @throws PropfindException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private void checkPermission(String user) throws PropfindException,
			MethodException, HttpClientException, ClientProtocolException,
			IOException{

		// headers is passed to optionsMethod and read back below, so the values tested there are
		// whatever this same map holds after the call.
		HashMap headers = this.createOptionsHeaders(); //ヘッダーをセット
		this.fm.optionsMethod(headers);
		this.permissionMap = new HashMap<String, String>();

		// The writable result itself is stored under the PROPFIND check header's name.
		this.permissionMap.put("X-NG-CHECK-WRITABLE", this.writable ? "1" : "0");
		// 取得したヘッダーから権限を設定
		for(String key : (Set<String>) headers.keySet()){
			String resp = (String) headers.get(key);
			this.permissionMap.put(key, resp != null && this.writable? "1" : "0");
		}
		// proself特有のヘッダーに含まれる項目を有効にする
		String resp = (String) headers.get("X-NG-Proself-Enable");
		if(resp != null){
			String[]values = resp.split(",");
			for(String value : values){
				this.permissionMap.put(value, "1");
			}
		}
	}

	/**
	 * FUNCTION:アップロード権限の制御情報を取得する。
	 * @param folderPath フォルダパス
	 * @throws PropfindException
	 * @throws MethodException
	 * @throws HttpClientException
	 */
	private void checkWritable(String folderPath) throws PropfindException, MethodException, HttpClientException{

		HashMap headers = this.createPropfindHeaders(); //ヘッダーセット
		// Asks for foldertype alone with depth 0, so the server reports only on the folder itself.
		Hashtable properties = new Hashtable();
		properties.put("foldertype", new PropertyName(NAMESPACE, "foldertype"));
		Vector fileProperties = this.createFileProperties(properties); //Property型に変換

		boolean hasFolderType = false;
		// Unlike in getResourceList, each element here is cast straight to Property.
		Enumeration responses = this.fm.propfind(folderPath, 0, fileProperties, headers);

		while (responses.hasMoreElements()) {

			Property prop = (Property) responses.nextElement();
			String localName = prop.getLocalName();
			String value = prop.getPropertyAsString();

			// The flag ends as the verdict of the last foldertype seen: root or primary clears it,
			// and any other value sets it.
			if ("foldertype".equals(localName)) {
				if("root".equals(value) || "primary".equals(value)){
					hasFolderType = false;
					continue;
				}
				hasFolderType = true;
			}
		}

		// Root, primary or a missing foldertype means no upload. Otherwise the X-NG-CHECK-WRITABLE
		// value read back from headers decides, and only the exact string "false" denies it.
		if(!hasFolderType){
			this.setWritable(false);
			return;
		}

		String w = (String) headers.get("X-NG-CHECK-WRITABLE");
		if(w != null && "false".equals(w)){
			this.setWritable(false);
		}else{
			this.setWritable(true);
		}

	}

	/**
	 * フォルダ内のファイルとフォルダの取得する。
	 *
	 * @param folderPath
	 * @return
	 * @throws PropfindException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws DecoderException
	 */
	private ArrayList<IResource> getResourceList(String folderPath)
			throws PropfindException, MethodException,
			HttpClientException, DecoderException {

		// Children are added in response order; a folder with no children yields an empty list,
		// not null.
		ArrayList<IResource> result = new ArrayList<IResource>();

		// fullPath is used only to recognise the folder's own entry. The trailing slash is cut so
		// that a domain D and the folder /docs/ give D/docs before isSelfPath compares against it.
		String fullPath = getDomain() + folderPath;
		if (fullPath.endsWith("/")) { // 末尾が「/」の場合は「/」を削除する。
			fullPath = fullPath.substring(0, fullPath.length() - 1);
		}

		Vector fileProperties = createFileProperties(GetResourceListTask.fileProperties);

		// Adds the same feature headers that createOptionsHeaders uses, on top of the PROPFIND
		// writable check.
		HashMap headers = this.createPropfindHeaders();
		headers.put("X-NG-Publicweb-Enable",null);
		headers.put("X-NG-Readonly-Enable",null);
		headers.put("X-NG-Sendmail-Enable",null);
		headers.put("X-NG-Proself-Enable",null);

		// Depth 1 returns the folder and its direct children, one ResponseEntity per href.
		Enumeration responses = this.fm.propfind(folderPath, 1, fileProperties,headers);

		while (responses.hasMoreElements()) {

			ResponseEntity entity = (ResponseEntity) responses.nextElement();
			String pathName = entity.getHref();
			// Hrefs arrive encoded, so each is decoded before the self-path check and before it
			// becomes the resource path; a bad encoding throws DecoderException out to process.
			pathName = EncodeUtil.decodePath(pathName);

			// The folder's own entry is skipped from the list, and its foldertype only sets
			// writable: false for root or primary, true for any other value. If no foldertype
			// comes back, writable keeps its earlier value.
			if (PathUtils.isSelfPath(pathName, fullPath)) {
				String localName = null;
				String value = null;

				Enumeration properties = entity.getProperties();
				while (properties.hasMoreElements()) {

					Property prop = (Property) properties.nextElement();
					localName = prop.getLocalName();
					value = prop.getPropertyAsString();

					if ("foldertype".equals(localName)) {
						if("root".equals(value) || "primary".equals(value)){
							// ルートフォルダに対して「アップロード」権限は持たない
							this.writable = false;
						}else{
							this.writable = true;
						}
					}
				}
				continue;
			}

			Enumeration properties = entity.getProperties();
			RepositoryResource resource = new RepositoryResource(pathName, properties);
			resource.setFm(fm);
			// A thumbnail value other than -1 marks a file that has thumbnails. For a path ending
			// in /x/pic.jpg, the name part is pic.jpg and the parent /x/ is appended to the
			// relative .thumbnails folder; the small and large names become spic.jpg and lpic.jpg.
			if(resource.getThumbnail() != -1){
				// ファイル名
				String tmbFilename = pathName.substring(pathName.lastIndexOf("/") + 1, pathName.length());
				String pathWithoutFile = pathName.substring(0, pathName.lastIndexOf("/") + 1);
				pathWithoutFile = PathUtils.removeDomain(getDomain(), PathUtils.getNormalizedPath(pathWithoutFile));
				String thumbNailsPath = getDomain() + "/sakura_pocket/.thumbnails";
				resource.setThumbnailPath(PathUtils.removeDomain(getDomain(), PathUtils.getNormalizedPath(thumbNailsPath)) + pathWithoutFile);
				resource.setsFilename("s" + tmbFilename);
				resource.setlFilename("l" + tmbFilename);
			}
			// For a share folder, ownership means the logged-in user equals the shareowner
			// property.
			if(resource.isShareFolder()){
				resource.setIsOwner(repositoryLogin.getUser().equals(resource.getShareOwner()));
			}

			result.add(resource);
		}

		return result;
	}
}
