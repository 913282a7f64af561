/*
 * Compares getSize as signed longs, so a negative size sorts before every non-negative one within
 * its group.
 */
package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then size, smallest first.
 */
public class ResourceSizeAscComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        return compareSize(resource1, resource2);
    }
}
