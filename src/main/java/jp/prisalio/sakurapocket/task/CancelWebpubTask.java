/*
 * Cancels the public status of a server resource by sending a PROPPATCH that carries the
 * publicaddress property along with an extra request header. process checks the parameter count
 * and logs in through the inherited login. It then strips the domain from the normalized path in
 * params[5] and sends params[6] as the property value through the inherited fm. Any failure is
 * logged and leaves the result false; PropfindException and MethodException also pass their error
 * statuses to setErrorStatuses for the caller.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.synctool.webdav.util.PropertySet;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

/**
 * リソースの公開を取り消すタスク
 */
public class CancelWebpubTask extends AbstProselfTask<String, Integer, Boolean> {

    /**
     * False is the result when there are too few parameters, when login fails, or when the request
     * throws.
     */
    @Override
    protected Boolean getDefaultResult() {

        return false;
    }


    /**
     * Starts from the headers returned by createHeaders and adds X-NG-CANCEL-PUBLIC; no other task
     * in this document sends this header.
     */
    public HashMap createProppatchHeaders(){
        HashMap map = super.createHeaders();
        map.put("X-NG-CANCEL-PUBLIC", "");
        return map;
    }

    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();

        // Indexes 5 and 6 are read below, so at least seven parameters are required; with fewer,
        // false is returned without logging in.
        if (params.length > 6) {
            boolean logined = login(params);


            if (logined) {
                String destPath = PathUtils.removeDomain(getDomain(),
                                    PathUtils.getNormalizedPath(params[5]));


                String publicAdress = params[6];


                try {

                HashMap map = createProppatchHeaders();


                Vector  vPropertyVector = new Vector();
                // publicaddress is in the same namespace that GetResourceDetailTask uses when it
                // requests this property.
                vPropertyVector.add(new PropertySet("publicaddress", "http://www.northgrid.co.jp/proself/", publicAdress, true));


                fm.proppatch(destPath, vPropertyVector, map);
                result = true;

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
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName()
                            + ":" + e.getMessage()
                            + "(" + e.getCause() + ")");
                }
            }
        }

        return result;
    }
}
