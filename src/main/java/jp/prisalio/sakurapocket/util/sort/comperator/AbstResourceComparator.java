package jp.prisalio.sakurapocket.util.sort.comperator;

import java.util.Comparator;

import jp.prisalio.sakurapocket.data.base.IResource;

/**
 * Base of the resource comparators used by SortUtils. Folders always come before files, in
 * ascending and descending orders alike; resources of the same group are ordered by
 * compareResource. Resources that compare equal keep their previous order (Collections.sort is
 * stable), which the adapters use to fall back to name order.
 */
public abstract class AbstResourceComparator implements Comparator<IResource> {

    @Override
    public int compare(IResource resource1, IResource resource2) {
        // The group is decided here, before compareResource. Descending subclasses swap arguments
        // only in compareResource, so folders still come first.
        if (resource1.isDirectory() != resource2.isDirectory()) {
            return resource1.isDirectory() ? -1 : 1;
        }
        return compareResource(resource1, resource2);
    }

    /**
     * Compares two resources that are both folders or both files.
     */
    protected abstract int compareResource(IResource resource1, IResource resource2);

    /**
     * Case-insensitive name order; a null name counts as "".
     */
    protected static int compareName(IResource resource1, IResource resource2) {
        return compareText(resource1.getName(), resource2.getName());
    }

    /**
     * Case-insensitive kind (MIME type) order; a null kind counts as "".
     */
    protected static int compareKind(IResource resource1, IResource resource2) {
        return compareText(resource1.getKind(), resource2.getKind());
    }

    /**
     * Long.compare rather than subtraction, which can overflow and break the comparator contract.
     */
    protected static int compareSize(IResource resource1, IResource resource2) {
        return Long.compare(resource1.getSize(), resource2.getSize());
    }

    /**
     * Long.compare rather than subtraction, which can overflow and break the comparator contract.
     */
    protected static int compareModTime(IResource resource1, IResource resource2) {
        return Long.compare(resource1.getModTime(), resource2.getModTime());
    }

    private static int compareText(String text1, String text2) {
        // Null and empty text sort together, first in ascending order. The comparison folds case
        // char by char with no locale collation.
        return String.CASE_INSENSITIVE_ORDER.compare(text1 == null ? "" : text1, text2 == null ? "" : text2);
    }
}
