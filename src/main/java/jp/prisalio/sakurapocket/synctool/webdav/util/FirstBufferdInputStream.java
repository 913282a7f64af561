package jp.prisalio.sakurapocket.synctool.webdav.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an upload stream and reads its first block in full before handing out any byte, so a
 * stream that fails at once fails before the request body is started and the first write of the
 * body is one whole block.
 */
public class FirstBufferdInputStream extends FilterInputStream {

	private static final int FIRST_BUFFER_SIZE = 8192;

	private byte[] first = null;
	private int firstCount = 0;
	private int firstPos = 0;

	public FirstBufferdInputStream(InputStream in) {
		super(in);
	}

	private void fillFirst() throws IOException {
		if (first != null) {
			return;
		}
		first = new byte[FIRST_BUFFER_SIZE];
		// Loops because one read may return fewer bytes than asked for. It stops at end of stream,
		// so firstCount may be under 8192, or 0 for an empty stream.
		while (firstCount < first.length) {
			int n = in.read(first, firstCount, first.length - firstCount);
			if (n < 0) {
				break;
			}
			firstCount += n;
		}
	}

	@Override
	public int read() throws IOException {
		fillFirst();
		if (firstPos < firstCount) {
			return first[firstPos++] & 0xff;
		}
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		fillFirst();
		// Returns 0 for len 0 even at end of stream, though only after the first block is filled.
		if (len == 0) {
			return 0;
		}
		if (firstPos < firstCount) {
			int n = Math.min(len, firstCount - firstPos);
			System.arraycopy(first, firstPos, b, off, n);
			firstPos += n;
			return n;
		}
		// Once the first block is used up, reads go straight to the wrapped stream.
		return in.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		fillFirst();
		if (firstPos < firstCount) {
			// Skips at most the rest of the block, so a caller wanting more must call skip again.
			int skipped = (int) Math.min(n, firstCount - firstPos);
			firstPos += skipped;
			return skipped;
		}
		return in.skip(n);
	}

	@Override
	public int available() throws IOException {
		// Does not fill the block, so available never blocks on the wrapped stream.
		if (first != null && firstPos < firstCount) {
			return firstCount - firstPos;
		}
		return in.available();
	}

	@Override
	public boolean markSupported() {
		// Callers cannot rewind this stream to retry an upload.
		return false;
	}
}
