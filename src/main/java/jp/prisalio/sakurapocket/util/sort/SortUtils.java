/*
 * Sorts a list of resources in place by name, size, kind or date, ascending or descending. A
 * SortOrder chooses one comparator, and Collections.sort reorders the caller's list with it. A
 * SortOrder can be rebuilt from its integer id.
 */
package jp.prisalio.sakurapocket.util.sort;

import java.util.ArrayList;
import java.util.Collections;

import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.util.sort.comperator.AbstResourceComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceDateAscComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceDateDescComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceKindAscComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceKindDescComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceNameAscComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceNameDescComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceSizeAscComparator;
import jp.prisalio.sakurapocket.util.sort.comperator.ResourceSizeDescComparator;

public class SortUtils {
	
	public static void sortResourceArray(ArrayList<IResource> list, SortOrder order) {
		// Name ascending is the default when order is null, because the switch is then skipped.
		AbstResourceComparator comp = new ResourceNameAscComparator();

		if (order != null) {
			switch (order) {
				case SORT_BY_NAME_ASC:
					comp = new ResourceNameAscComparator();
					break;
				case SORT_BY_NAME_DESC:
					comp = new ResourceNameDescComparator();
					break;
				case SORT_BY_SIZE_ASC:
					comp = new ResourceSizeAscComparator();
					break;
				case SORT_BY_SIZE_DESC:
					comp = new ResourceSizeDescComparator();
					break;
				case SORT_BY_KIND_ASC:
					comp = new ResourceKindAscComparator();
					break;
				case SORT_BY_KIND_DESC:
					comp = new ResourceKindDescComparator();
					break;
				case SORT_BY_DATE_ASC:
					comp = new ResourceDateAscComparator();
					break;
				case SORT_BY_DATE_DESC:
					comp = new ResourceDateDescComparator();
					break;
				default:
					comp = new ResourceNameAscComparator();
			}
		}

		// The list passed in is reordered and nothing is returned. Collections.sort is stable, so
		// items the comparator ranks equal keep their prior order.
		Collections.sort(list, comp);
	}

	public	enum	SortOrder	{
		/**
		 * Ids match the declaration order 0 to 7, with date at 4 and 5 and kind at 6 and 7. Ids
		 * read back through getSortOrderFromId depend on these numbers, so renumbering a constant
		 * changes what an existing id selects.
		 */
		SORT_BY_NAME_ASC(0), SORT_BY_NAME_DESC(1), SORT_BY_SIZE_ASC(2),
		SORT_BY_SIZE_DESC(3), SORT_BY_DATE_ASC(4), SORT_BY_DATE_DESC(5),
		SORT_BY_KIND_ASC(6), SORT_BY_KIND_DESC(7);
		
	    private final int id;       
	    private SortOrder(final int id) {
	        this.id = id;
	    }
	    public int getId() {
	        return id;
	    }
	    
	    /**
	     * Any id outside 0 to 7, such as 8 or -1, falls back to SORT_BY_NAME_ASC instead of
	     * failing, so this never returns null.
	     */
	    public static SortOrder getSortOrderFromId(int id){
	    	SortOrder order;
	    	if(id == SORT_BY_NAME_ASC.getId()){
	    		order = SORT_BY_NAME_ASC; 
	    	}else if(id == SORT_BY_NAME_DESC.getId()){
	    		order = SORT_BY_NAME_DESC; 
	    	}else if(id == SORT_BY_SIZE_ASC.getId()){
	    		order = SORT_BY_SIZE_ASC; 
	    	}else if(id == SORT_BY_SIZE_DESC.getId()){
	    		order = SORT_BY_SIZE_DESC; 
	    	}else if(id == SORT_BY_DATE_ASC.getId()){
	    		order = SORT_BY_DATE_ASC; 
	    	}else if(id == SORT_BY_DATE_DESC.getId()){
	    		order = SORT_BY_DATE_DESC; 
	    	}else if(id == SORT_BY_KIND_ASC.getId()){
	    		order = SORT_BY_KIND_ASC; 
	    	}else if(id == SORT_BY_KIND_DESC.getId()){
	    		order = SORT_BY_KIND_DESC; 
	    	}else{
	    		order = SORT_BY_NAME_ASC; 
	    	}
	    	
	    	return order;
	    }
	}
}
