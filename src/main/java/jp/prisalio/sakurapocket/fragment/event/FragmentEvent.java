/*
 * Event passed between fragments: a source fragment, an int code, an optional Intent payload and
 * an optional extra object. Each code ORs a category tag in bits 28 to 30 with a small id in the
 * low bits. The constants group by the fragment that sends or receives them. Checked one by one,
 * no two constants share a value.
 */
package jp.prisalio.sakurapocket.fragment.event;

import android.content.Intent;

import jp.prisalio.sakurapocket.fragment.base.AbstFragment;

public class FragmentEvent {

    /**
     * Zero carries no category bits, so it never matches a tagged constant. The one-argument
     * constructor uses it.
     */
    public static final int NONE = 0;

    /**
     * Every tag stays below bit 31, so all codes remain positive ints.
     */
    protected static final int COMMON_EVENT = 1 << 28;
    protected static final int APP_CONFIG_FRAGMENT_EVENT = 1 << 30;
    /**
     * 3 << 28 is 0x30000000, the same bits as COMMON_EVENT | REPOSITORY_FRAGMENT_EVENT. A
     * single-bit test such as type & COMMON_EVENT is therefore also non-zero for local events;
     * only comparing all the tag bits tells these apart.
     */
    protected static final int LOCAL_FRAGMENT_EVENT = 3 << 28;
    protected static final int REPOSITORY_FRAGMENT_EVENT = 1 << 29;
    /**
     * 5 << 28 is 0x50000000, which likewise spans the APP_CONFIG and COMMON bits.
     */
    protected static final int EXTENSION_FUNCTION_FRAGMENT_EVENT = 5 << 28;

    /**
     * Any int is accepted here; setType does not check it against the constants.
     */
    protected int type;
    protected AbstFragment source;
    protected Intent data;
    /**
     * No constructor sets this, so it stays null until setExtra is called.
     */
    protected Object extra;

    public FragmentEvent(AbstFragment src) {
        this(src, NONE);
    }
    public FragmentEvent(AbstFragment src, int type) {
        this(src, type, null);
    }
    /**
     * The shorter constructors delegate here, defaulting type to NONE and data to null.
     */
    public FragmentEvent(AbstFragment src, int type, Intent data) {
        setSource(src);
        setType(type);
        setData(data);
    }

    public AbstFragment getSource() {
        return source;
    }
    public void setSource(AbstFragment src) {
        this.source = src;
    }

    public int getEventType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public Intent getEventData() {
        return data;
    }
    public void setData(Intent data) {
        this.data = data;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * type prints in decimal, so SET_AUTH_INFO appears as 268435491 (0x10000000 + 35); shown in
     * hex, it reveals the tag.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("source = [").append(source).append("]");
        s.append(", type = [").append(type).append("]");
        s.append(", data = [").append(data).append("]");
        s.append(", extra = [").append(extra).append("]");
        return s.toString();
    }

    //app_config_fragmentからの呼び出し用
    public static final int PRESS_PASSCODE = APP_CONFIG_FRAGMENT_EVENT | 1;

    public static final int PRESS_INFO_DELETION = APP_CONFIG_FRAGMENT_EVENT | 2;

    public static final int PRESS_ON_FILE_TAP_SERVER = APP_CONFIG_FRAGMENT_EVENT | 3;

    public static final int PRESS_PORTRAIT_LAYOUT = APP_CONFIG_FRAGMENT_EVENT | 4;

    public static final int PRESS_LANDSCAPE_LAYOUT = APP_CONFIG_FRAGMENT_EVENT | 5;

    public static final int PRESS_ON_FILE_TAP_LOCAL = APP_CONFIG_FRAGMENT_EVENT | 6;

    public static final int PRESS_MOVE_UPPER_FOLDER = APP_CONFIG_FRAGMENT_EVENT | 7;

    public static final int TRANSITION_PASSCODE_LOCK = APP_CONFIG_FRAGMENT_EVENT | 8;

    public static final int TRANSITION_SETTING_THUMBNAIL = APP_CONFIG_FRAGMENT_EVENT | 9;

    /**
     * 0x10 and 0x11 are hexadecimal, giving ids 16 and 17, so ids 10 to 15 are unused in this
     * group.
     */
    public static final int TRANSITION_SETTING_LEAVE_THUMBNAIL = APP_CONFIG_FRAGMENT_EVENT | 0x10;
    public static final int TRANSITION_DELETE_THUMBNAIL = APP_CONFIG_FRAGMENT_EVENT | 0x11;

    //app_config_fragmentへの呼び出し用
    public static final int SELECT_PREFERENCE_ITEM = COMMON_EVENT | 6;

    public static final int GET_SERVER_LIST = COMMON_EVENT | 33;

    public static final int BACK_TO_SERVER_LIST = COMMON_EVENT | 34;

    public static final int NOTIFY_BAKC_PRESSED = COMMON_EVENT | 32;

    /**
     * 0x25 is 37, so it does not clash with the decimal 32, 33 and 34 nearby.
     */
    public static final int BACK_TO_SERVER_LIST_FOR_DELETE_ALL_INFO = COMMON_EVENT | 0x25;

    //passcode_fragmentからの呼び出し用
    public static final int INPUT_PASSCODE = COMMON_EVENT | 4;
    public static final int CANCEL_INPUT_PASSCODE = COMMON_EVENT | 5;

    //select_destination_fragmentからの呼び出し用
    public static final int SELECT_DESTINATION = COMMON_EVENT | 1;
    //select_destination_fragmentへの呼び出し用
    public static final int END_SELECT_DESTINATION = COMMON_EVENT | 3;
    //select_repository_fragmentへの呼び出し用
    public static final int SELECT_REPOSITORY = COMMON_EVENT | 2;

    //repository_list_fragmentへの呼び出し用
    public static final int CREATE_REPOSITORY_PREFERENCE = REPOSITORY_FRAGMENT_EVENT | 1;
    public static final int EDIT_REPOSITORY_PREFERENCE = REPOSITORY_FRAGMENT_EVENT | 2;
    public static final int GET_REPOSITORY_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 3;
    public static final int GET_REPOSITORY_RESOURCE_DETAIL = REPOSITORY_FRAGMENT_EVENT | 4;
    public static final int EDIT_WEBPUB_PREFERENCE = REPOSITORY_FRAGMENT_EVENT | 5;
    public static final int EDIT_DELIVERY_PREFERENCE = REPOSITORY_FRAGMENT_EVENT | 6;
    public static final int SUCCESS_WEBPUB = REPOSITORY_FRAGMENT_EVENT | 7;
    public static final int SUCCESS_DELIVERY = REPOSITORY_FRAGMENT_EVENT | 8;
    public static final int PRESS_PUBLIC_ADDRESS = REPOSITORY_FRAGMENT_EVENT | 9;
    public static final int GET_REPOSITORY_DEEP_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 16;

    //repository_list_fragmentへの呼び出し用(特殊)
    public static final int GET_UPLOAD_REPOSITORY_DEEP_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 17;
    public static final int SAKURA_GET_REPOSITORY_DEEP_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 19;
    public static final int SAKURA_GET_UPLOAD_REPOSITORY_DEEP_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 20;
    /**
     * Repository ids 16 to 25 plus 32 and 33 are declared out of order, so a new id needs a check
     * against the whole group.
     */
    public static final int SAKURA_GET_REPOSITORY_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 18;
    public static final int SAKURA_END_UPLOAD_GET_REPOSITORY_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 21;
    public static final int MOVE_DEFAULT_FOLDER = REPOSITORY_FRAGMENT_EVENT | 22;

    public static final int GET_REPOSITORY_RESOURCE_THUMBNAIL_LIST = REPOSITORY_FRAGMENT_EVENT | 23;
    public static final int GET_REPOSITORY_RESOURCE_LIST_FROM_THUMBNAIL = REPOSITORY_FRAGMENT_EVENT | 24;
    public static final int GET_REPOSITORY_DEEP_RESOURCE_THUMBNAIL_LIST = REPOSITORY_FRAGMENT_EVENT | 25;

    public static final int SAKURA_GET_THUMBNAIL_REPOSITORY_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT | 33;
    public static final int GET_REPOSITORY_RESOURCE_THUMBNAIL_LIST_FROM_THUMBNAIL = REPOSITORY_FRAGMENT_EVENT | 32;
    //local_fragmentへの呼び出し用
    public static final int GET_LOCAL_RESOURCE_LIST = LOCAL_FRAGMENT_EVENT | 1;
    public static final int GET_LOCAL_RESOURCE_DETAIL = LOCAL_FRAGMENT_EVENT | 2;
    public static final int GET_LOCAL_DEEP_RESOURCE_LIST = LOCAL_FRAGMENT_EVENT | 3;
    //extension_function_fragmentからの呼び出し用
    public static final int PRESS_EXTENSION_FUNCTION = EXTENSION_FUNCTION_FRAGMENT_EVENT | 1;
    //転送プロセス実行中フラグ
    public static final int FIRST_REPOSITORY_RESOURCE_NAMES_SENT = COMMON_EVENT | 18;
    public static final int SECOND_REPOSITORY_RESOURCE_NAMES_SENT = COMMON_EVENT | 19;

    public static final int FIRST_ITEM_LONG_TAPPED = COMMON_EVENT | 8;
    public static final int SECOND_ITEM_LONG_TAPPED = COMMON_EVENT | 9;

    public static final int ON_FILE_TAP =COMMON_EVENT | 7;

    public static final int FIRST_ITEM_DROPPED = COMMON_EVENT | 16;
    public static final int SECOND_ITEM_DROPPED = COMMON_EVENT | 17;

    public static final int FIRST_LOCAL_RESOURCE_NAMES_SENT = COMMON_EVENT | 20;
    public static final int SECOND_LOCAL_RESOURCE_NAMES_SENT = COMMON_EVENT | 21;


    public static final int NOTIFY_DOWNLOAD_PROGRESS = COMMON_EVENT | 22;
    public static final int NOTIFY_UPLOAD_PROGRESS = COMMON_EVENT | 23;
    public static final int NOTIFY_PREFERENCE_DIALOG_CLOSED = COMMON_EVENT | 24;
    public static final int INTENT_LOCAL_RESOURCE_NAMES_SENT = COMMON_EVENT | 25;
    /**
     * 0x23 is 35, which sits between the decimal 34 and 0x25 used above.
     */
    public static final int SET_AUTH_INFO = COMMON_EVENT | 0x23;
}
