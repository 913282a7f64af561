/*
 * Sorts resources within each group by modification time, oldest first;
 * AbstResourceComparator.compare puts folders before files beforehand.
 */
package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then modification time, oldest first.
 */
public class ResourceDateAscComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        return compareModTime(resource1, resource2);
    }
}
