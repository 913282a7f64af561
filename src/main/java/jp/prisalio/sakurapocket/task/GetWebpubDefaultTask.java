/*
 * Reads a remote resource's default public-share settings and the server's enabled feature flags,
 * and returns them as one map. process logs in with the task parameters and turns the path in
 * paramss[5] into a domain-less URI. It then sends a PROPFIND for the properties in
 * fileProperties, whose headers carry the type set through setPublicType, and follows it with an
 * OPTIONS request whose flag list becomes map entries. Any exception makes the whole result null,
 * which is the default result.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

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

public class GetWebpubDefaultTask extends AbstProselfTask<String, Integer, HashMap> {
    /**
     * Set through setPublicType and sent as the X-NG-QUERY-DEFAULT-PROP header value, so it has to
     * be set before the task runs.
     */
    private String type;
    /**
     * Static and filled once, so every instance shares it. Only its values, the PropertyName
     * objects, are sent in the PROPFIND; the string keys are never read.
     */
    protected static Hashtable fileProperties;

    static {
        fileProperties = new Hashtable();
        fileProperties.put("expire", new PropertyName("http://www.northgrid.co.jp/proself/", "expire"));
    }

    public String getType() {
        return type;
    }

    public void setPublicType(String type) {
        this.type = type;
    }

    @Override
    protected HashMap process(String... paramss) {
        HashMap result = getDefaultResult();

        // The path sits at index 5, so fewer than six parameters return null without contacting
        // the server.
        if (paramss.length > 5) {
            if (login(paramss)) {
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                String uri = PathUtils.removeDomain(getDomain(), dest);

                try {
                    // If the PROPFIND succeeds but the OPTIONS step throws, the catch blocks
                    // replace this partial map with null.
                    result = (HashMap<String, String>) getWebDefaults(uri);
                    // Flags are merged after the PROPFIND values, so a flag named like a property
                    // overwrites that property's value with "1".
                    result.putAll(getOptions());
                } catch (PropfindException e) {
                    // Server statuses are kept on the task for the caller, and the result falls
                    // back to null.
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                } catch (MethodException e) {
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                } catch (jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException e) {
                    e.getNumber();
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                } catch (Throwable e) {
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                }
            }
        }

        return result;
    }

    @Override
    protected HashMap getDefaultResult() {
        // The failure marker is null here, not false as in the Boolean tasks, so callers must
        // null-check.
        return null;
    }

    private HashMap getWebDefaults(String uri) throws DecoderException, PropfindException,
            MethodException, jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException,
            ClientProtocolException, IOException {
        HashMap<String, String> result = new HashMap<String, String>();

        // The full path is rebuilt from the domain so it can be compared with the hrefs in the
        // multistatus response.
        String baseFilePath = getDomain() + uri;

        // Depth 1 returns the resource and its direct children, which is why the loop below keeps
        // only the entry for the resource itself.
        int depth = 1;
        Vector names = new Vector();
        // Copies the shared property names into the Vector form that fm.propfind takes.
        Enumeration keys = fileProperties.elements();
        while (keys.hasMoreElements()) {
            names.addElement(keys.nextElement());
        }

        HashMap headers = createPropfindHeaders();
        Enumeration enumerationResponse = fm.propfind(uri, depth, names, headers);

        // Only the properties of the requested resource itself are collected
        loop: for (Enumeration responses = enumerationResponse; responses.hasMoreElements();) {
            ResponseEntity responseEntity = (ResponseEntity) responses.nextElement();
            // Hrefs come back encoded and are decoded before they are compared with the plain base
            // path.
            String resHref = EncodeUtil.decodePath(responseEntity.getHref());
            if (PathUtils.isSelfPath(resHref, baseFilePath)) {
                for (Enumeration properties = responseEntity.getProperties(); properties
                        .hasMoreElements();) {
                    Property property = (Property) properties.nextElement();
                    // Keyed by local name without namespace, for example "expire". If no response
                    // matches the resource, the map stays empty.
                    result.put(property.getLocalName(), property.getPropertyAsString());
                }
                break loop;
            }
        }

        return result;
    }

    protected HashMap createPropfindHeaders() {
        HashMap headers = super.createHeaders();

        headers.put("X-NG-QUERY-DEFAULT-PROP", getType());

        return headers;
    }

    private HashMap<String, String> getOptions() throws jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException,
            MethodException, ClientProtocolException, IOException {
        // Got some parameters from proself
        HashMap<String, String> result = new HashMap<String, String>();

        HashMap<String, String> headers = createOptionsHeaders();
        fm.optionsMethod(headers);

        // The flag list is read back from the map passed to fm.optionsMethod. For example, "a,b"
        // yields {a="1", b="1"}, and if the entry is missing no flags are added.
        String enables = headers.get("X-NG-Proself-Enable");

        if (enables != null) {
            String[] enabless = enables.split(",");

            for (String enable : enabless) {
                result.put(enable, "1");
            }
        }

        return result;
    }

    @Override
    public HashMap createOptionsHeaders() {
        HashMap headers = super.createHeaders();
        // The key starts with a null value. getOptions reads the same key after the call, so it
        // stays null unless the call stores a value there.
        headers.put("X-NG-Proself-Enable", null);
        return headers;
    }
}
