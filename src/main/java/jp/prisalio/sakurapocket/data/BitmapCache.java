package jp.prisalio.sakurapocket.data;

import android.util.LruCache;

/**
 * Two shared caches of raw bytes keyed by string, one small and one large, each evicting least
 * recently used entries.
 */
public class BitmapCache {

	private static BitmapCache instance = new BitmapCache(false);
	private static BitmapCache largeInstance = new BitmapCache(true);
	protected LruCache<String, byte[]> mMemoryCache;

	public static BitmapCache getInstance() {
		return instance;
	}
	
	public static BitmapCache getLargeInstance() {
		return largeInstance;
	}
	
	protected BitmapCache(boolean large) {
		
        // Capacity is counted in kilobytes so it matches sizeOf; the large cache allows a quarter
        // of the heap limit (twice the normal one), the normal one an eighth.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = large ? maxMemory / 4 : maxMemory / 8;
        
        mMemoryCache = new LruCache<String, byte[]>(cacheSize) {
			@Override
			protected int sizeOf(String key, byte[] bitmap) {
				// Entries under 1024 bytes weigh zero, so any number of them fit without evicting
				// anything.
				return bitmap.length / 1024;
			}
        };
        
	}
	
	public byte[] getBitmap(String key) {
		return mMemoryCache.get(key);
	}

	public void putBitmap(String key, byte[] bitmap) {
		byte[] oldBitmap = mMemoryCache.put(key, bitmap);
	}
	
}
