/*
 * A footer row type for the repository list that adds no members.
 */
package jp.prisalio.sakurapocket.data;

import jp.prisalio.sakurapocket.adapter.row.RowFooter;

public class RepositoryListItemFooter extends RowFooter {
}
