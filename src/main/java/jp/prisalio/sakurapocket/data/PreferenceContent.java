/*
 * A settings row holding a title, an int value and a checked state, which can be carried through a
 * Parcel.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;
import android.os.Parcelable;

import jp.prisalio.sakurapocket.adapter.row.RowContent;

public class PreferenceContent extends RowContent implements Parcelable {

	private String title;
	private int value;
	
	/**
	 * A row that carries only a value starts unchecked.
	 */
	PreferenceContent(String string, int value) {
		this(string, value, false);
	}
	
	/**
	 * A checkbox-only row stores -1 as its value.
	 */
	PreferenceContent(String string, boolean checked) {
		this(string, -1, checked);
	}
	
	public PreferenceContent(String title, int value, boolean checked) {
		
		// 項目名を設定
		setTitle(title);

		// 設定値を設定
		setValue(value);
		
		// チェック状態を設定
		setChecked(checked);
		
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle());
		dest.writeInt(getValue());
		dest.writeInt(isChecked() ? 1 : 0);
	}

	public static final Parcelable.Creator<PreferenceContent> CREATOR
	= new Parcelable.Creator<PreferenceContent>() {
		public PreferenceContent createFromParcel(Parcel in) {
		    return new PreferenceContent(in);
		}
		
		public PreferenceContent[] newArray(int size) {
		    return new PreferenceContent[size];
		}
	};
	
	public PreferenceContent(Parcel in) {
		// Reads in the same order writeToParcel writes: title, then value, then the checked flag
		// as 1 or 0. Any nonzero int counts as checked.
		this(in.readString(), in.readInt(), (in.readInt() == 0) ? false : true);
	}

}
