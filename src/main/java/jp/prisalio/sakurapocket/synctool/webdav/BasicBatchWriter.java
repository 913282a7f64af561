/*
 * Public methods that pass their arguments straight to PropertyBatchWriter. None of them adds
 * behavior of its own, so preparing, filling and sending a property batch all work as the
 * superclass defines.
 */
package jp.prisalio.sakurapocket.synctool.webdav;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProppatchException;

public class BasicBatchWriter extends PropertyBatchWriter {
    /**
     * Construct
     */
    public BasicBatchWriter(WebDavRepository webDavRepository,
                            WebDavManager manager) {
        // The repository and manager go to the superclass unchanged.
        super(webDavRepository, manager);
    }

    /**
     * プロパティの更新を行う
     * 
     * @throws HttpClientException
     * @throws MethodException
     * @throws ProppatchException
     */
    public void executeProperty() throws ProppatchException, MethodException,
            HttpClientException {
        // Exceptions from the superclass pass through unchanged.
        super.executeProperty();
    }

    /**
     * プロパティ操作の準備を行う
     * 
     * @param objectPath
     *            リモート側絶対パス
     */
    public void initProperty(String objectPath) {
        // Per its doc, the path must be remote and absolute.
        super.initProperty(objectPath);
    }

    /**
     * プロパティを削除する
     */
    public void addDelProperty(String name, String namespace) {
        super.addDelProperty(name, namespace);
    }

    /**
     * プロパティを追加する
     */
    public void addSetProperty(String name, String namespace, String value) {
        super.addSetProperty(name, namespace, value);
    }
}
