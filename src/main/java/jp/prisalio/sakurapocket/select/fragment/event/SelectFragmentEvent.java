/*
 * Value object for an event raised by a selection fragment. It holds the source fragment, an
 * integer type code, an optional Intent with the event data and an untyped extra. Each constructor
 * chains down to the three-argument form, which fills the fields through the setters.
 */
package jp.prisalio.sakurapocket.select.fragment.event;

import android.content.Intent;

import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectFragment;

public class SelectFragmentEvent {
    /**
     * Every type code shares the 0x10000000 high part, but the low parts overlap as bits (0x06
     * contains both 0x04 and 0x02), so the codes are distinct values, not independent flags.
     */
    public static final int SELECT_SERVER = 0x10000001;
    public static final int SELECT_FOLDER = 0x10000002;
    public static final int SELECT_SEND_URI = 0x10000004;
    public static final int SELECT_SEND_AUTH_INFO = 0x10000006;
    public static final int SELECT_SEND_PROXY_AUTH_INFO = 0x10000007;
    public static final int INPUT_PASSCODE = 0x10000008;
    public static final int CANCEL_INPUT_PASSCODE = 0x10000010;

    /**
     * The shared high part of the public type codes above, visible to subclasses and to this
     * package.
     */
    protected static final int UPLOAD_EVENT = 0x10000000;

    protected AbstSelectFragment source;

    protected int type;

    protected Intent data;

    /**
     * No constructor sets this, so it stays null until setExtra is called.
     */
    protected Object extra;

    /**
     * Type defaults to 0, which matches none of the constants above, and data defaults to null.
     */
    public SelectFragmentEvent(AbstSelectFragment source) {
        this(source, 0);
    }

    public SelectFragmentEvent(AbstSelectFragment source, int eventType) {
        this(source, eventType, null);
    }

    public SelectFragmentEvent(AbstSelectFragment source, int eventType, Intent data) {
        setSource(source);
        setType(eventType);
        setData(data);
    }

    public AbstSelectFragment getSource() {
        return source;
    }

    public void setSource(AbstSelectFragment source) {
        this.source = source;
    }

    public int getEventType() {
        return type;
    }

    public void setType(int eventType) {
        this.type = eventType;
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

}
