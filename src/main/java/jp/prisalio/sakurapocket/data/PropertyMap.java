/*
 * A property holder that returns a HashMap it keeps by reference. setPropertyMap stores the
 * caller's map itself.
 */
package jp.prisalio.sakurapocket.data;

import java.util.HashMap;

import jp.prisalio.sakurapocket.synctool.util.AbstPropertyMap;

/**
 * プロパティ情報を保持するクラス
 */
public class PropertyMap extends AbstPropertyMap {

	private HashMap<String, String> map = new HashMap<String, String>();
	
	public void setPropertyMap(HashMap<String, String> map) {
		this.map = map;
	}

	@Override
	public HashMap<String, String> getPropertyMap() {
		return this.map;
	}

}
