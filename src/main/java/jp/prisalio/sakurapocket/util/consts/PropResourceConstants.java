/*
 * Resource property names, plus five foldertype values; COLLECTION is the only upper-case name.
 */
package jp.prisalio.sakurapocket.util.consts;

public interface PropResourceConstants {
    String COLLECTION = "COLLECTION";

    String MD5 = "MD5";
    String UPLOADTIME = "uploadtime";
    String ROOT_DIRECTORY = "root_directory";
    String USER_DIRECTORY = "user_directory";
    String GROUP_DIRECTORY = "group_directory";
    String DIRECTORY = "directory";
    String PRIMARY_DIRECTORY = "primary_directory";
    String READONLYOWNER = "readonlyowner";
    String LOCKOWNER = "lockowner";

    // foldertypeプロパティの値
    String FOLDERTYPE_PRIMARY = "primary";
    String FOLDERTYPE_ROOT = "root";
    String FOLDERTYPE_USER = "user";
    String FOLDERTYPE_GROUP = "group";
    String FOLDERTYPE_SHARE = "share";
}
