/*
 * Holds byte arrays in an LruCache keyed by string, with its capacity counted in kilobytes and set
 * as a fraction of the VM's maximum heap. A subclass picks that fraction through the constructor's
 * factor.
 */
package jp.prisalio.sakurapocket.data.base;

import android.util.LruCache;

public abstract class AbstBitmapCache {

	protected LruCache<String, byte[]> mMemoryCache;
	
	private static AbstBitmapCache instance;
	public static AbstBitmapCache getInstance() { return instance; }
	
	/**
	 * The cache budget is the maximum heap in KB divided by the absolute value of factor. For
	 * example, with 262144 KB of heap, a factor of 4 or -4 both give 65536 KB.
	 */
	protected AbstBitmapCache(int factor) {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize;
		if (factor == 0) {
			cacheSize = 0;
		} else if (factor < 0) {
			cacheSize = (maxMemory / factor) * -1;
		} else {
			cacheSize = maxMemory / factor;
		}

        mMemoryCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] obj) {
                // Entries are weighed in whole KB, so an array shorter than 1024 bytes counts as 0
                // toward the budget.
                return obj.length / 1024;
            }
        };
	}
	
	protected AbstBitmapCache() {
		this(2);
	}
	
    public byte[] getBitmap(String key) {
    	if (key != null) {
    		return mMemoryCache.get(key);
    	} else {
    		return null;
    	}
    }

    public void putBitmap(String key, byte[] bitmap) {
    	@SuppressWarnings("unused")
		byte[] deleted = mMemoryCache.put(key, bitmap);
    }
}
