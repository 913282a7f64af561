/*
 * Orders folders among folders and files among files by name, ignoring case; a null name sorts as
 * "".
 */
package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then name, ascending, ignoring case.
 */
public class ResourceNameAscComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        return compareName(resource1, resource2);
    }
}
