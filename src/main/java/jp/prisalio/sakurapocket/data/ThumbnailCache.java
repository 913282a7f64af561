/*
 * Keeps two bitmap caches, each created with size 2 when the class loads: one for landscape and
 * one for every other orientation. The static getters always return these same two objects, and
 * getInstance chooses between them from the configuration's orientation.
 */
package jp.prisalio.sakurapocket.data;

import android.content.res.Configuration;

import jp.prisalio.sakurapocket.data.base.AbstBitmapCache;

/**
 * サムネイル画像キャッシュクラス
 */
public class ThumbnailCache extends AbstBitmapCache {
	
	/**
	 * Both caches are created eagerly during class initialisation, not on first request.
	 */
	private static AbstBitmapCache Hinstance = new ThumbnailCache(2);
	
	private static AbstBitmapCache VInstance = new ThumbnailCache(2);

	private ThumbnailCache(){
		this(2);
	}
	
	private ThumbnailCache(int size) {
		super(size);
	}
	
	/**
	 * 画面の向きに応じたThumbnailCacheのシングルトンです。
	 */
	public static AbstBitmapCache getInstance(Configuration config) {
		if (config.orientation==Configuration.ORIENTATION_LANDSCAPE) {
			return getHInstance();
		} else if (config.orientation==Configuration.ORIENTATION_PORTRAIT) {
			return getVInstance();
		} else {
			// Orientations other than landscape and portrait share the portrait cache.
			return getVInstance();
		}
	}
	
	/**
	 * 横向き用ThumbnailCacheのシングルトンです。
	 */
	public static AbstBitmapCache getHInstance() {
		return Hinstance;
	}
	/**
	 * 縦向き用ThumbnailCacheのシングルトンです。
	 */
	public static AbstBitmapCache getVInstance() {
		return VInstance;
	}
}
