/*
 * Image view whose onDraw draws its bitmap with its own scale-and-translate matrix and skips
 * ImageView's drawing. A bitmap from setBitmapSmall or customSetImageResource is fitted into an
 * icon box. One from setBitmap is fitted and centred in a square of side
 * AbstResourceListAdapter.imageWidth. With no bitmap and no resource flag, it fills the view
 * white: with setDefFlag(true) it also draws the default file image, and otherwise it shows and
 * starts the progress animation. Callers set a bitmap and then call showCanvas to redraw.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.util.TerminalUtils;

/**
 * 画像を描画するビュー。
 */
public class FastView extends ImageView 
{
	/**
	 * Bitmap drawn by onDraw; null selects the default-image or progress path.
	 */
	private Bitmap bitmap;
	/**
	 * Set by setBitmapSmall and customSetImageResource and never cleared in this class. It selects
	 * icon-box fitting and stops the default image from being drawn.
	 */
	private boolean resourceFlag = false;
	/**
	 * Icon box size in pixels, replaced on each draw by the TerminalUtils values when their width
	 * is positive.
	 */
	private int tabletWidth = 108;
	private int tabletHeight = 80;
	private ImageView progressBar = null;
	private AnimationDrawable frameAnimation = null;
	private boolean defFlag = false;
	/**
	 * Default image, decoded from R.drawable.file when each view is created.
	 */
	private Bitmap defBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.file);
	
	/**
	 * FastViewコンストラクタ
	 * @param context	コンテキスト
	 * @param attrs		属性セット
	 */
	public FastView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Canvasを表示
	 */
	public void showCanvas() 
	{
		invalidate();
	}
	
	/**
	 * 描画するビットマップを設定。
	 * @param bitmap ビットマップ
	 */
	public void setBitmap(Bitmap bitmap) 
	{
		// Only stores the bitmap; it appears after showCanvas or another invalidation.
		this.bitmap = bitmap;
	}
	
	/**
	 * 描画するビットマップを取得。
	 * @return	ビットマップ
	 */
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	/**
	 * 小さいサイズで描画するビットマップを設定。
	 * @param bitmap ビットマップ
	 */
	public void setBitmapSmall(Bitmap bitmap) 
	{
		this.bitmap = bitmap;
		resourceFlag = true;
	}
	
	/**
	 * Sets progress_anim as the progress view's background and keeps that drawable so onDraw can
	 * start and stop it. The cast requires the resource to be a frame animation.
	 */
	public void setProgressBar(ImageView progressBar)
	{
		this.progressBar = progressBar;
		if(progressBar != null) {
			progressBar.setBackgroundResource(R.drawable.progress_anim);
			frameAnimation = 
						     (AnimationDrawable)progressBar.getBackground();
		}
	}
	
	public void setDefFlag(boolean flag)
	{
		defFlag = flag;
	}
	
	public void customSetImageResource(int resId)
	{
		// Decodes the resource and marks it for icon-box fitting, without redrawing.
		bitmap = BitmapFactory.decodeResource(getResources(), resId);
		resourceFlag = true;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		if (TerminalUtils.typeIconWidth > 0) {
			tabletWidth = TerminalUtils.typeIconWidth;
			tabletHeight = TerminalUtils.typeIconHeight;
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Matrix matrix = new Matrix();
		if(bitmap != null) {
			float widthRatio = 1.0f;
			float xPos = 0.0f;
			float yPos = 0.0f;
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			
			if(resourceFlag) {
				//フラグが立っている場合、小さいサイズの画像を表示
				if (TerminalUtils.isTablet(getResources().getConfiguration())) {
			    	//アイコンサイズでスケーリング
			    	if (bmpWidth > bmpHeight) {
			    		// Fits the longer side into the box: a landscape bitmap is scaled to
			    		// tabletWidth, anything else to tabletHeight, and it is centred only
			    		// horizontally. For example, a 54x80 bitmap in a 108x80 box scales by 1
			    		// and is offset by 27.
			    		widthRatio = (float) tabletWidth / bmpWidth;
			    	} else {
			    		widthRatio = (float) tabletHeight / bmpHeight;
			    	}
			    	
			    	float diff = (float)tabletWidth - (float)bmpWidth * widthRatio;
			    	if (diff > 0) {
			    		xPos = diff / 2;
			    	}
			    } else {
			    	// Computes the same fit from the same box size as the tablet branch.
			    	float imageWidth = (float)tabletWidth;
			    	float imageHeight = (float)tabletHeight;
			    	
					if (bmpWidth > bmpHeight) {
						widthRatio = imageWidth / (float)bmpWidth;
					} else {
						widthRatio = imageHeight / (float)bmpHeight;
					}
					
					float diff = imageWidth - (float)bmpWidth * widthRatio;
					if (diff > 0) {
						xPos = diff / 2;
					}
			    }
			} else {
				// 1:1で拡大、縮小後
				if(bmpWidth > bmpHeight) {
					// Fits the longer side into the square and centres on both axes. For example,
					// a 200x100 bitmap in a 100 square scales by 0.5 to 100x50 and moves down by
					// 25.
					widthRatio = (float)AbstResourceListAdapter.imageWidth / (float)bmpWidth;
				} else {
					widthRatio = (float)AbstResourceListAdapter.imageWidth / (float)bmpHeight;
				}
				
				if((float)AbstResourceListAdapter.imageWidth - (float)bmpWidth * widthRatio > 0) {
					xPos = ((float)AbstResourceListAdapter.imageWidth - (float)bmpWidth * widthRatio) / 2;
				}
				
				if((float)AbstResourceListAdapter.imageWidth - (float)bmpHeight * widthRatio > 0) {
					yPos = ((float)AbstResourceListAdapter.imageWidth - (float)bmpHeight * widthRatio) / 2;
				}
			}
			
			// Scaling is applied before translation, so the offsets are in screen pixels.
			matrix.postScale(widthRatio, widthRatio);
			matrix.postTranslate(xPos, yPos);
			
			// A bitmap is being drawn, so the loading animation is hidden and stopped.
			if(frameAnimation != null && progressBar != null) {
				progressBar.setVisibility(INVISIBLE);
				frameAnimation.stop();
			}
			canvas.drawBitmap(bitmap, matrix, paint);
		} else if(defFlag) {
			// With resourceFlag set and no bitmap, nothing is drawn.
			if(!resourceFlag) {
				if(defBitmap != null) {
					canvas.drawColor(Color.argb(255, 255, 255, 255));	//ブランクを殺す
					float widthRatio = 1.0f;
					float xPos = 0.0f;
					int bmpWidth = defBitmap.getWidth();
					int bmpHeight = defBitmap.getHeight();
					
			    	if(bmpWidth > bmpHeight) {
			    		widthRatio = (float)AbstResourceListAdapter.imageWidth / (float)bmpWidth;
			    	} else {
			    		widthRatio = (float)AbstResourceListAdapter.imageWidth / (float)bmpHeight;
			    	}
			    	
					if((float)AbstResourceListAdapter.imageWidth - (float)bmpWidth * widthRatio > 0) {
			    		xPos = ((float)AbstResourceListAdapter.imageWidth - (float)bmpWidth * widthRatio) / 2;
			    	}
					
					matrix.postScale(widthRatio, widthRatio);
					matrix.postTranslate(xPos, 0.0f);
					
					if(frameAnimation != null && progressBar != null) {
						progressBar.setVisibility(INVISIBLE);
						frameAnimation.stop();
					}
					canvas.drawBitmap(defBitmap, matrix, paint);
				}
			}
		} else {
			// The default image's matrix is built, but only the white fill is drawn, and the
			// loading animation is shown and started.
			if(!resourceFlag) {
				if(defBitmap != null) {
					canvas.drawColor(Color.argb(255, 255, 255, 255));	//ブランクを殺す
					float widthRatio = 1.0f;
					float xPos = 0.0f;
					int bmpWidth = defBitmap.getWidth();
					int bmpHeight = defBitmap.getHeight();
					
			    	if(bmpWidth > bmpHeight) {
			    		widthRatio = (float)AbstResourceListAdapter.imageWidth / (float)bmpWidth;
			    	} else {
			    		widthRatio = (float)AbstResourceListAdapter.imageWidth / (float)bmpHeight;
			    	}
			    	
					if((float)AbstResourceListAdapter.imageWidth - (float)bmpWidth * widthRatio > 0) {
			    		xPos = ((float)AbstResourceListAdapter.imageWidth - (float)bmpWidth * widthRatio) / 2;
			    	}
					
					matrix.postScale(widthRatio, widthRatio);
					matrix.postTranslate(xPos, 0.0f);
					
					if(frameAnimation != null && progressBar != null) {
						progressBar.setVisibility(VISIBLE);
						frameAnimation.start();
					}
				}
			}
		}
			
	}
}
