/*
 * A FileInputStream that counts the bytes returned by read(byte[], int, int) and can be told to
 * report end of stream early.
 */
package jp.prisalio.sakurapocket.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressFileInputStream extends FileInputStream {

    long readSize = 0;
    boolean abort;

    public ProgressFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public long getReadSize() {
        return readSize;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Once aborted, this read returns -1 as if the file had ended, and it reads nothing more.
        if (abort) return -1;
        int read = super.read(buffer, offset, length);
        if (read != -1) {
            readSize += read;
        }
        return read;
    }
}
