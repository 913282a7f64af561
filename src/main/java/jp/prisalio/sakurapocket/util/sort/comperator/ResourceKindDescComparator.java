package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then kind (MIME type), descending, ignoring case.
 */
public class ResourceKindDescComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        // Swapped arguments reverse the order; the base class still puts folders first.
        return compareKind(resource2, resource1);
    }
}
