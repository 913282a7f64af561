/*
 * The swapped arguments give reverse case-insensitive name order within each group; folders stay
 * ahead of files.
 */
package jp.prisalio.sakurapocket.util.sort.comperator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Folders first, then name, descending, ignoring case.
 */
public class ResourceNameDescComparator extends AbstResourceComparator {

    @Override
    protected int compareResource(IResource resource1, IResource resource2) {
        return compareName(resource2, resource1);
    }
}
