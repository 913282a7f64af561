/*
 * Supplies the AbstPropertyMap base with a new, empty HashMap on every call.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.util.HashMap;

public class UserPropertiesPropertyMap extends AbstPropertyMap {
    public HashMap<String, String> getPropertyMap() {
        return new HashMap<String, String>();
    }
}
