/*
 * resource2 is compared against resource1, so the larger size comes first inside each group of
 * resources.
 */
package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then size, largest first.
 */
public class ResourceSizeDescComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        return compareSize(resource2, resource1);
    }
}
