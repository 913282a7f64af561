/*
 * Fetches the properties of one server resource and packs them into a RepositoryResourceDetail.
 * process logs in, turns params[5] into a domain-free path and calls getResourceDetail. That
 * method sends a PROPFIND asking for every property in the shared static table, keeps only the
 * response entry for the resource itself, and then adds the owner of its first active lock. Null
 * comes back for too few parameters, a failed login, no matching entry or any exception;
 * PropfindException and MethodException also store their error statuses.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.prisalio.sakurapocket.data.RepositoryResourceDetail;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

import org.apache.commons.codec.DecoderException;
import com.belladati.httpclientandroidlib.client.ClientProtocolException;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;

public class GetResourceDetailTask extends AbstProselfTask<String, Integer, RepositoryResourceDetail> {

    /**
     * Maps each property's local name to its PropertyName; only the values are sent in requests.
     * The static block fills it once, and every instance reads it.
     */
    protected static Hashtable fileProperties ;

    static {
        // Every property is in either DAV: or the namespace that CancelWebpubTask also uses for
        // publicaddress; the 24 keys are distinct, so all 24 are requested on each call.
        fileProperties = new Hashtable();
        fileProperties.put("displayname", new PropertyName("DAV:", "displayname"));
        fileProperties.put("getcontentlength", new PropertyName("DAV:", "getcontentlength"));
        fileProperties.put("getcontenttype", new PropertyName("DAV:", "getcontenttype"));
        fileProperties.put("resourcetype", new PropertyName("DAV:", "resourcetype"));
        fileProperties.put("getlastmodified", new PropertyName("DAV:", "getlastmodified"));
        fileProperties.put("lockdiscovery", new PropertyName("DAV:", "lockdiscovery"));
        fileProperties.put("publicaddress", new PropertyName("http://www.northgrid.co.jp/proself/", "publicaddress"));
        fileProperties.put("expire", new PropertyName("http://www.northgrid.co.jp/proself/", "expire"));
        fileProperties.put("MD5", new PropertyName("http://www.northgrid.co.jp/proself/", "MD5"));
        fileProperties.put("readonly", new PropertyName("http://www.northgrid.co.jp/proself/", "readonly"));
        fileProperties.put("foldertype", new PropertyName("http://www.northgrid.co.jp/proself/", "foldertype"));
        fileProperties.put("publictype", new PropertyName("http://www.northgrid.co.jp/proself/", "publictype"));
        fileProperties.put("filecomment", new PropertyName("http://www.northgrid.co.jp/proself/", "filecomment"));
        fileProperties.put("publiccomment", new PropertyName("http://www.northgrid.co.jp/proself/", "publiccomment"));
        fileProperties.put("publicmode", new PropertyName("http://www.northgrid.co.jp/proself/", "publicmode"));
        fileProperties.put("publicapproval_status", new PropertyName("http://www.northgrid.co.jp/proself/", "publicapproval_status"));
        fileProperties.put("versioncontrol", new PropertyName("http://www.northgrid.co.jp/proself/", "versioncontrol"));
        fileProperties.put("report", new PropertyName("http://www.northgrid.co.jp/proself/", "report"));
        fileProperties.put("creationdate", new PropertyName("DAV:", "creationdate"));
        fileProperties.put("creationuser", new PropertyName("DAV:", "creationuser"));
        fileProperties.put("modificationuser", new PropertyName("DAV:", "modificationuser"));
        fileProperties.put("readonlyowner", new PropertyName("http://www.northgrid.co.jp/proself/", "readonlyowner"));
        fileProperties.put("lockowner", new PropertyName("http://www.northgrid.co.jp/proself/", "lockowner"));
        fileProperties.put("uploadtime", new PropertyName("http://www.northgrid.co.jp/proself/", "uploadtime"));
    }

    /**
     * Null signals failure: too few parameters, a failed login, no matching entry, or an
     * exception.
     */
    @Override
    protected RepositoryResourceDetail getDefaultResult() {
        return null;
    }

    @Override
    protected RepositoryResourceDetail process(String... params) {
        RepositoryResourceDetail result = getDefaultResult();

        // Only params[5] is read, so six parameters are required.
        if (params.length > 5) {
            boolean logined = login(params);

            if (logined) {
                // 詳細を取得するリソースのパスを取得する
                String rowPath = params[5];

                String path = PathUtils.removeDomain(getDomain(),
                                    PathUtils.getNormalizedPath(rowPath));

                try {
                    result = getResourceDetail(path);
                } catch (PropfindException e) {
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (MethodException e) {
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (HttpClientException e) {
                    int number = e.getNumber();
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (Throwable e) {
                    // Unlike the other tasks, this catch-all log omits the exception's cause.
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName()
                            + ":" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Passes checked and library exceptions up to process, which turns each of them into a null
     * result. The path must already be domain-free; selfPath adds the domain back so it can be
     * compared with the decoded hrefs in the response.
     */
    @SuppressWarnings("unchecked")
    private RepositoryResourceDetail getResourceDetail(String path) throws
            DecoderException,PropfindException,
            MethodException, HttpClientException,
            ClientProtocolException, IOException {

        RepositoryResourceDetail result = null;


    // accountUrl goes into RepositoryResourceDetail together with selfPath and the matched
    // properties.
    String accountUrl = getPublicUrlPrefix();
    String selfPath = getDomain() + path;

    // PROPFINDするプロパティ値を設定する。
    Vector  vPropertyVector = new Vector();
    // Hashtable enumeration order is unspecified, so the order of properties in the request may
    // vary, but the full table is always sent.
    Enumeration Elements = fileProperties.elements();

    while (Elements.hasMoreElements()) {
        vPropertyVector.addElement(Elements.nextElement());
    }


    // The response may hold entries other than the requested resource, which is why the loop below
    // filters by href.
    Enumeration resourceDetalEnum = fm.propfind(path, 1, vPropertyVector, createHeaders());




    while (resourceDetalEnum.hasMoreElements()) {

        // サーバからのレスポンスを RepositoryResourceDetail オブジェクトに保存する


        ResponseEntity entity_ = (ResponseEntity)resourceDetalEnum.nextElement();


        Enumeration propertiesEnum = null;
        // Each href is passed through EncodeUtil.decodePath before it is compared with the plain
        // selfPath.
        String href = EncodeUtil.decodePath(entity_.getHref());

        // 自分だけを処理する
        if (PathUtils.isSelfPath(href, selfPath)) {
            propertiesEnum = entity_.getProperties();
            result = new RepositoryResourceDetail(selfPath, accountUrl, propertiesEnum);
            // The first matching entry wins; if none matches, result stays null and the lock
            // lookup is skipped.
            break;
        }

    }



    // ロック中のユーザ名取得
    if (result != null) {

    // Each step of the chain is checked before the next one. A missing lock, a null or empty
    // active-lock array, or a null first element therefore leaves the lock owner unset instead of
    // throwing. getLock is called again at every step and once more to read the owner.
    if ((fm != null)
            && (fm.getLock(path) != null)
            && (fm.getLock(path).getActiveLocks() != null)
            && (fm.getLock(path).getActiveLocks().length > 0)
            && (fm.getLock(path).getActiveLocks()[0] != null)) {
                result.setLockOwner(fm.getLock(path).getActiveLocks()[0].getOwner());
            }
    }

    // Either a filled detail or null when no response entry matched.
    return result;

    }
}
