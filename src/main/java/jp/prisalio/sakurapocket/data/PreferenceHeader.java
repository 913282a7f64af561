/*
 * A header row in settings that holds only a title string. The title is the only thing written to
 * a Parcel, and it is the only thing read back from one.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;
import android.os.Parcelable;

import jp.prisalio.sakurapocket.adapter.row.RowHeader;

public class PreferenceHeader extends RowHeader implements Parcelable {

	private String title;
	
	public PreferenceHeader(String title) {
		this.setTitle(title);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle());
	}

	public static final Parcelable.Creator<PreferenceHeader> CREATOR
	= new Parcelable.Creator<PreferenceHeader>() {
		public PreferenceHeader createFromParcel(Parcel in) {
		    return new PreferenceHeader(in);
		}
		
		public PreferenceHeader[] newArray(int size) {
		    return new PreferenceHeader[size];
		}
	};
	
	/**
	 * Reads the single string written by writeToParcel.
	 */
	public PreferenceHeader(Parcel in) {
		this(in.readString());
	}

}
