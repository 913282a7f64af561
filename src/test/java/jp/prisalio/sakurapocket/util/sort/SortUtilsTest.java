/*
 * Checks each of the eight sort orders on a fixed list of two folders and three files. assertOrder
 * sorts by name first, then by the order under test, and compares the names that result, using the
 * order's name as the failure message.
 */
package jp.prisalio.sakurapocket.util.sort;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder;

import org.junit.Test;

/**
 * The orders of the sort menu, applied as the list adapter applies them: by name first, then by
 * the chosen order, so equal keys stay in name order.
 */
public class SortUtilsTest {

	@Test
	public void everyOrderSortsFoldersFirstThenByItsKey() {
		assertOrder(SortOrder.SORT_BY_NAME_ASC, "adir", "Zdir", "A.jpg", "b.txt", "c.pdf");
		assertOrder(SortOrder.SORT_BY_NAME_DESC, "Zdir", "adir", "c.pdf", "b.txt", "A.jpg");
		assertOrder(SortOrder.SORT_BY_SIZE_ASC, "adir", "Zdir", "A.jpg", "c.pdf", "b.txt");
		assertOrder(SortOrder.SORT_BY_SIZE_DESC, "adir", "Zdir", "b.txt", "c.pdf", "A.jpg");
		// Modification times are c.pdf 1, b.txt 2, A.jpg 3, Zdir 4 and adir 5, so ascending date
		// puts Zdir ahead of adir.
		assertOrder(SortOrder.SORT_BY_DATE_ASC, "Zdir", "adir", "c.pdf", "b.txt", "A.jpg");
		assertOrder(SortOrder.SORT_BY_DATE_DESC, "adir", "Zdir", "A.jpg", "b.txt", "c.pdf");
		assertOrder(SortOrder.SORT_BY_KIND_ASC, "adir", "Zdir", "c.pdf", "A.jpg", "b.txt");
		assertOrder(SortOrder.SORT_BY_KIND_DESC, "adir", "Zdir", "b.txt", "A.jpg", "c.pdf");
	}

	private static void assertOrder(SortOrder order, String... names) {
		ArrayList<IResource> list = new ArrayList<>(Arrays.asList(
				resource("c.pdf", 20, 1, "application/pdf", ""),
				resource("Zdir", 0, 4, "httpd/unix-directory", "COLLECTION"),
				resource("b.txt", 30, 2, "text/plain", ""),
				resource("A.jpg", 10, 3, "image/jpeg", ""),
				resource("adir", 0, 5, "httpd/unix-directory", "COLLECTION")));
		// Sorting by name first settles ties. Both folders have size 0, so under a size order they
		// stay in name order, adir before Zdir.
		SortUtils.sortResourceArray(list, SortOrder.SORT_BY_NAME_ASC);
		SortUtils.sortResourceArray(list, order);
		List<String> sorted = new ArrayList<>();
		for (IResource resource : list) {
			sorted.add(resource.getName());
		}
		assertEquals(order.name(), Arrays.asList(names), sorted);
	}

	/**
	 * Folders get kind "httpd/unix-directory" and type "COLLECTION", files get an empty type. All
	 * other constructor arguments are the same for every item.
	 */
	private static RepositoryResource resource(String name, long size, long modTime, String kind, String type) {
		return new RepositoryResource("/alice/sakura_pocket/" + name, name, size, modTime, kind, type, "",
				0, 0, "", 0, 0, 0, 0, -1, 0, 0, 1);
	}
}
