/*
 * Supplies a property map whose values configure the server connection.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.util.HashMap;

import jp.prisalio.sakurapocket.synctool.webdav.constants.UserPropertiesConstants;

/**
 * プロパティマップのretrieve抽象クラス
 * 
 */
public abstract class AbstPropertyMap implements UserPropertiesConstants {
	public abstract HashMap<String, String> getPropertyMap();
}
