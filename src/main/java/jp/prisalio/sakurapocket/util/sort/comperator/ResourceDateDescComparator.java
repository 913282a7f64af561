/*
 * Swapping the arguments reverses only the time order; the base compare still puts folders ahead
 * of files.
 */
package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then modification time, newest first.
 */
public class ResourceDateDescComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        return compareModTime(resource2, resource1);
    }
}
