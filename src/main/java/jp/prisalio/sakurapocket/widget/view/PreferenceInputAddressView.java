/*
 * Preference row with an editable text field and a button that fills the field from the device
 * contacts. On each button press it reads the lookup keys of contacts that belong to any contact
 * group, then reads all email rows and keeps the addresses whose contact is in that key list. It
 * offers those addresses in a list dialog, and the chosen entry is written into the text field
 * through setValue.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.widget.view.base.AbstPreferenceView;

public class PreferenceInputAddressView extends AbstPreferenceView {
    /**
     * Text field found in init. It is null until then, or if the layout lacks it; in that case
     * getValue returns null and the setters do nothing.
     */
    EditText rowValue;
    /**
     * Entries of the most recent selection dialog. The item listener indexes into this array, so
     * it is replaced right before each dialog is shown.
     */
    String[] addressItems;
    DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // i is the position tapped in the dialog, which matches the index in addressItems
            // because the dialog items were built from that same array.
            setValue(addressItems[i]);
        }
    };

    public PreferenceInputAddressView(Context context) {
        super(context);
    }

    public PreferenceInputAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceInputAddressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(final Context con) {
        super.init(con);
        // Only the view lookups and listener setup run inside this try. The contact queries run
        // later at click time, so exceptions thrown there are not caught here.
        try {
            rowValue = (EditText) findViewById(R.id.row_value);
            Button addressButton = (Button) findViewById(R.id.row_button);
            addressButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContentResolver resolver = con.getContentResolver();
                    // グループ所属連絡先のLOOKUP_KEY一覧取得
                    Cursor gCursor = resolver.query(
                            ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
                                    + " = ?", new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null
                    );
                    // A null cursor ends the click silently, with no dialog.
                    if (gCursor == null) return;
                    ArrayList<String> lookupList = new ArrayList<String>();
                    while (gCursor.moveToNext()) {
                        // A contact in several groups adds its key more than once. The duplicates
                        // are harmless because the list is only used for contains checks.
                        String memberId = gCursor.getString(gCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.LOOKUP_KEY));
                        Log.d(getClass().getCanonicalName(), "LOOKUP_KEY:" + gCursor.getString(gCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.LOOKUP_KEY)));
                        lookupList.add(memberId);
                    }
                    gCursor.close();
                    // メールアドレス一覧取得
                    Cursor mCursor = resolver.query(
                            ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.MIMETYPE
                                    + " = ?", new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null
                    );
                    if (mCursor == null) return;
                    ArrayList<String> addressList = new ArrayList<String>();
                    while (mCursor.moveToNext()) {
                        String address = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        Log.d(getClass().getCanonicalName(), "EmailAdress_DATA1:"
                                + mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
                        // An email is kept only if its contact's lookup key appeared among the
                        // group rows. For example, a grouped contact with two addresses
                        // contributes both, while a contact in no group contributes none. contains
                        // scans the list, so the cost grows with email rows times group rows.
                        if (lookupList.contains(mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY)))) {
                            addressList.add(address);
                        }
                    }
                    mCursor.close();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(con);
                    // With no matches, a title-only dialog reports that nothing was found, and
                    // addressItems keeps its previous contents.
                    if (addressList.size() == 0) {
                        dialog.setTitle(con.getString(R.string.addressbook_not_found));
                        dialog.create().show();
                        return;
                    }
                    addressItems = addressList.toArray(new String[0]);
                    dialog.setTitle(con.getString(R.string.addressbook_select))
                            .setItems(addressItems, mItemListener)
                            .create().show();
                }
            });
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_input_address;
    }

    /**
     * Reads the current, possibly user-edited, field text. Returns null only when the field was
     * not found.
     */
    public String getValue() {
        return rowValue != null ? rowValue.getEditableText().toString() : null;
    }

    /**
     * strId is a string resource id, which the EditText resolves itself.
     */
    public void setValue(int strId) {
        if (rowValue != null) rowValue.setText(strId);
    }

    public void setValue(String str) {
        if (rowValue != null) rowValue.setText(str);
    }

    public void setInputEnabled(boolean flg) {
        if (rowValue != null) rowValue.setEnabled(flg);
    }
}
