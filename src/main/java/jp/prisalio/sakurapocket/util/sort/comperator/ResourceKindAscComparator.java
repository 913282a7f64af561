package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then kind (MIME type), ascending, ignoring case.
 */
public class ResourceKindAscComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        // Equal kinds return 0, which keeps the earlier relative order, e.g. name order.
        return compareKind(resource1, resource2);
    }
}
