/*
 * Describes one entry of an upload batch: a local file or folder, the server folder it goes into,
 * its name, its size, whether it already exists on the server, whether it may be overwritten, and
 * a progress status. It is Parcelable, so a list of entries can travel in an intent's data extra
 * to DragUploadService. There, exists, allowOverwrite and isCollection decide whether an entry is
 * skipped, created as a folder or uploaded. Both paths hold the parent folder only, and the full
 * path is always path + "/" + name.
 */
package jp.prisalio.sakurapocket.service;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferFile implements Parcelable {

    /*
     * コレクションかどうか
     * true = フォルダ
     * false = ファイル
     */
    private boolean isCollection;
    /*
    ローカルパス
     */
    private String localPath;
    /*
    サーバパス
     */
    private String serverPath;
    /*
    ファイル名
     */
    private String name;
    /*
    サーバ上に存在するかどうか
     */
    private boolean exists = false;
    /*
    上書きを許可するかどうか
     */
    private boolean allowOverwrite = false;
    /*
    アップロード状況ステータス
     */
    private int status = PROGRESS_STATUS_STANDBY;
    /**
     * Values for status. A new entry starts as STANDBY, and isCompleted is true only for
     * COMPLETED.
     */
    public static final int PROGRESS_STATUS_STANDBY = 1;
    public static final int PROGRESS_STATUS_ACTIVE = 2;
    public static final int PROGRESS_STATUS_COMPLETED = 3;
    public static final int PROGRESS_STATUS_FAILURE = 99;
    /* リソースサイズ */
    private long size;
    /*
    共有フォルダかどうか
    true = 共有フォルダ
    false = 通常のフォルダ
     */
    private boolean isShareFolder;
    /*
    ファイルパスが絶対パスかどうか
     */
    private boolean isAbstractPath;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The three strings go to the
     * constructor as serverPath, localPath and name, and isCollection is then overwritten.
     * isShareFolder and isAbstractPath are not in the parcel, so a copy read back has both set to
     * false.
     */
    protected TransferFile(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), false);
        this.isCollection = in.readInt() == 1;
        this.status = in.readInt();
        this.exists = in.readInt() == 1;
        this.allowOverwrite = in.readInt() == 1;
        this.size = in.readLong();
    }

    /**
     * Lets getParcelableArrayList rebuild entries through TransferFile(Parcel).
     */
    public static final Creator<TransferFile> CREATOR = new Creator<TransferFile>() {
        @Override
        public TransferFile createFromParcel(Parcel in) {
            return new TransferFile(in);
        }

        @Override
        public TransferFile[] newArray(int size) {
            return new TransferFile[size];
        }
    };

    /**
     * This constructor leaves isShareFolder and isAbstractPath false, exists and allowOverwrite
     * false, and size 0 until setSize is called.
     */
    public TransferFile(String serverPath, String localPath, String name, boolean isCollection) {
        this.serverPath = serverPath;
        this.localPath = localPath;
        this.name = name;
        this.isCollection = isCollection;
        this.isShareFolder = false;
        this.isAbstractPath = false;
    }

    public TransferFile(String serverPath, String localPath, String name, boolean isCollection,
                        boolean isShareFolder, boolean isAbstractPath) {
        this.serverPath = serverPath;
        this.localPath = localPath;
        this.name = name;
        this.isCollection = isCollection;
        this.isShareFolder = isShareFolder;
        this.isAbstractPath = isAbstractPath;
    }


    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean exists() {
        return this.exists;
    }

    public void setAllowOverwrite(boolean allowOverwrite) {
        this.allowOverwrite = allowOverwrite;
    }

    public boolean isAllowOverwrite() {
        return this.allowOverwrite;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public void setCollection(boolean collection) {
        isCollection = collection;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only status 3 counts as completed; FAILURE and the other values give false.
     */
    public boolean isCompleted() {
        return this.status == PROGRESS_STATUS_COMPLETED;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }


    @Override
    public String toString() {
        // Leaves out status, isShareFolder and isAbstractPath.
        return "name = " + this.name +
                ", isCollection = " + this.isCollection +
                ", server path = " + this.serverPath +
                ", local path = " + this.localPath +
                ", exists = " + this.exists +
                ", allow overwrite = " + this.allowOverwrite +
                ", size = " + this.size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match TransferFile(Parcel): the strings first, then the booleans as 1 or
        // 0, the status, and size last.
        dest.writeString(this.serverPath);
        dest.writeString(this.localPath);
        dest.writeString(this.name);
        dest.writeInt(this.isCollection ? 1 : 0);
        dest.writeInt(this.status);
        dest.writeInt(this.exists ? 1 : 0);
        dest.writeInt(this.allowOverwrite ? 1 : 0);
        dest.writeLong((this.size));
    }

    public boolean isShareFolder() {
        return isShareFolder;
    }

    public void setShareFolder(boolean shareFolder) {
        isShareFolder = shareFolder;
    }

    public boolean isAbstractPath() {
        return isAbstractPath;
    }

    public void setAbstractPath(boolean abstractPath) {
        isAbstractPath = abstractPath;
    }
}
