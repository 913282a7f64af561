/*
 * Image view that loads a photo from a file path, downsamples it to roughly the view's size,
 * rotates it by its EXIF orientation, and lets the user drag it with one finger and pinch-zoom it
 * with two. setImage stores the path; once the view has a width, drawInitial decodes the bitmap
 * and builds mImageMatrix with the rotation and a fit-to-view scale, and onLayout repeats this on
 * each layout. onTouch tries the drag handler first and then the pinch handler; both change
 * mImageMatrix starting from mSavedImageMatrix, which is refreshed when a finger lifts. Every
 * onDraw centres the image on any axis where it is smaller than the view and clamps the
 * translation on any axis where it is larger, reading the scale from the matrix entries that match
 * mDegree.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

/**
 * 独自のイメージビュー。
 */
public class CustomImageView extends ImageView implements View.OnTouchListener
{
	/**
	 * 行列の要素数。
	 */
	private static final int MATRIX_VALUES_NUM = 9;
	
	/**
	 * MODE NONE.
	 */
	private static final int MODE_NONE = 0x00;
	
	/**
	 * MODE DRAG.
	 */
	private static final int MODE_DRAG = 0x01;
	
	/**
	 * MODE ZOOM.
	 */
	private static final int MODE_ZOOM = 0x02;
	
	/**
	 * DEFAULT SCALE.
	 */
	private static final float DEFAULT_SCALE = 1.0f;
	
	/**
	 * DEFAULT MAX SCALE.
	 */
	private static final float DEFAULT_MAX_SCALE = 5.0f;
	
	/**
	 * FILE PATH.
	 */
	private String mFilePath = null;
	
	/**
	 * BITMAP.
	 */
	private Bitmap mBitmap = null;
	
	/**
	 * Last touch position of a one-finger drag. Each move translates the image by the difference
	 * from this point.
	 */
	private PointF mMovePoint = new PointF();
	/**
	 * Matrix built during the current gesture. It is reloaded from mSavedImageMatrix at
	 * ACTION_DOWN and on every pinch move.
	 */
	private Matrix mImageMatrix = new Matrix();
	/**
	 * Base matrix that a new drag or pinch starts from. It holds the rotated and fitted matrix
	 * after drawInitial, and the shown matrix after each gesture.
	 */
	private Matrix mSavedImageMatrix = new Matrix();
	/**
	 * Finger distance when the pinch began. The zoom factor of a move is the current distance
	 * divided by this value.
	 */
	private float mSpan = 0.0f;
	/**
	 * Fit-to-view scale of the current bitmap, and the lowest total scale a pinch may reach.
	 */
	private float mInitialScale = DEFAULT_SCALE;
	private float mMaxScale = DEFAULT_MAX_SCALE;
	/**
	 * Total scale the last pinch move would produce, checked against the minimum and maximum.
	 */
	private float mScale = DEFAULT_SCALE;
	/**
	 * Midpoint between the two fingers at the start of the pinch, used as the zoom pivot.
	 */
	private PointF mMidPoint = new PointF();
	/**
	 * Current gesture: MODE_NONE, MODE_DRAG or MODE_ZOOM. It decides which handler takes an
	 * ACTION_MOVE.
	 */
	private int mMode  = MODE_NONE;
	/**
	 * EXIF rotation of 0, 90, 180 or 270. It selects which matrix entries hold the scale and how
	 * centring and clamping place the image.
	 */
	private int mDegree = 0;
	/**
	 * Set after the first drawInitial, so the EXIF rotation is read and applied only once per image
	 * file.
	 */
	private boolean drawInitialFlag = false;
	
	/**
	 * コンストラクタ。
	 * @param context	コンテキスト
	 */
	public CustomImageView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * コンストラクタ。
	 * @param context	コンテキスト
	 * @param attrs		属性セット
	 */
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * コンストラクタ。
	 * @param context	コンテキスト
	 * @param attrs		属性セット
	 * @param defStyle	スタイル
	 */
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Every constructor calls this, so the view receives its own touch events through onTouch.
	 */
	private void init(Context context)
	{
		super.setOnTouchListener(this);
	}
	
	/**
	 * タッチ時に呼び出されるメソッド。
	 * <p>
	 * ドラッグ、ピンチイン、ピンチアウト処理を行う。
	 * <p>
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Masking removes the pointer index bits, so a second finger's down or up arrives as
		// ACTION_POINTER_DOWN or ACTION_POINTER_UP.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		boolean result = onTouchDragEvent(event, action);
		if (!result) {
			result = onTouchPointerEvent(event, action);
		}
		return result;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// A view with no width yet has nothing to fit to; setImage relies on this call to draw a
		// path stored before layout.
		if(super.getWidth() == 0) {
			return;
		}
		if(mBitmap != null) {
			mBitmap.recycle();
		}
		// Re-decodes the file at the current view size but keeps mImageMatrix. The zoom and pan
		// survive, and the rotation is not applied again because drawInitialFlag is already set.
		if(mFilePath != null) {
			drawInitial();
		}
	}
	
	/**
	 * 回転角度を取得する。
	 * @param filePath		ファイルパス
	 * @return 角度を返す。
	 */
    private int getRotateDegree(String filePath) 
    {
        int rotateDegree = 0;
        try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                // Only the three plain rotation tags give a non-zero angle. A missing tag or a
                // mirrored orientation gives 0, and a read failure gives -1, which drawInitial
                // raises to 0.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotateDegree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotateDegree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotateDegree = 270;
                }
                
        } catch (IOException e) {
                rotateDegree = -1;
        }

        return rotateDegree;
    }
    
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(mFilePath != null && mBitmap != null){
			Matrix matrix = super.getImageMatrix();
			float[] values = new float[MATRIX_VALUES_NUM];
			// During a pinch, ImageView draws once and the canvas is then filled opaque white, so
			// only the final draw at the end of this method stays visible.
			if(mMode == MODE_ZOOM) {
				super.onDraw(canvas);
				matrix = super.getImageMatrix();
				canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_OVER);
			}
			matrix.getValues(values);
			
			// At 90 or 270 degrees the scale sits in the skew entries 1 and 3 (cos is about 0, sin
			// is ±1). Otherwise it sits in entries 0 and 4. The helpers take Math.abs because 180
			// and 270 make those entries negative.
			if (mDegree == 90 || mDegree == 270) {
				setCenteringX(mBitmap, values[1], matrix, mDegree);//取得する値のインデクスのみ違う
				setCenteringY(mBitmap, values[3], matrix, mDegree);//取得する値のインデクスのみ違う
				chkXPosition(mBitmap, values[1], matrix, mDegree);//取得する値のインデクスのみ違う
				chkYPosition(mBitmap, values[3], matrix, mDegree);//取得する値のインデクスのみ違う
	    	} else {
	    		// Centring runs before clamping, both edit the same matrix, and the result is set
	    		// back before drawing.
	    		setCenteringX(mBitmap, values[0], matrix, mDegree);			//センタリング処理
	    		setCenteringY(mBitmap, values[4], matrix, mDegree);			//センタリング処理
	    		chkXPosition(mBitmap, values[0], matrix, mDegree);			//画像動かせる位置判断
	    		chkYPosition(mBitmap, values[4], matrix, mDegree);			//画像動かせる位置判断
	    	}
			
			super.setImageMatrix(matrix);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * 表示する画像のファイルパスを設定。
	 * @param filePath	ファイルパス
	 */
	public void setImage(String filePath)
	{
		if(filePath == null) {
			return;
		}
		String path = filePath.startsWith("file://") ? filePath.substring(7) : filePath;
		// A new path clears both matrices and the rotation flag, so the next drawInitial rotates
		// and fits the image from scratch. Setting the same path again keeps the current zoom and
		// pan.
		if(!path.equals(mFilePath)) {
			mImageMatrix.reset();
			mSavedImageMatrix.reset();
			drawInitialFlag = false;
		}
		mFilePath = path;
		// Before layout the path is only stored; onLayout draws it once the view has a width.
		if(super.getWidth() == 0) {
			return;
		}
		drawInitial();
	}
	
	/**
	 * 最大スケールを変更する。
	 * @param maxScale スケール
	 */
	public void setMaxScale(float maxScale)
	{
		// A maximum below the current fit scale is ignored.
		if(mInitialScale > maxScale){
			return;
		}
		mMaxScale = maxScale;
	}
	
	private void setMode(int mode)
	{
		mMode = mode;
	}
	
	private void drawInitial()
	{
		if(mBitmap != null)
		{
			mBitmap.recycle();
		}
		
		// A null bitmap (the file cannot be decoded) clears the view.
		mBitmap = getBitmap(mFilePath);
		
		if(mBitmap == null){
			super.setImageBitmap(null);
			return;
		}
		super.setImageBitmap(mBitmap);
		
		// The values are read before the rotation below, so values[0] is 1 after a reset, and only
		// then is the fit scale applied.
		float[] values = new float[MATRIX_VALUES_NUM];
		mImageMatrix.getValues(values);
		
		// Rotation is about the bitmap centre; for example, a 400x300 bitmap turns about
		// (200,150). The flag stops later calls from rotating it again.
		if(!drawInitialFlag) {
			mDegree = Math.max(getRotateDegree(mFilePath), 0);
	    	if (mDegree != 0) {
	    		mImageMatrix.postRotate(mDegree, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
	    	}
	    	drawInitialFlag = true;
		}
		
		mInitialScale = getInitialScale(mBitmap);
		
		if(values[0] == 1) {
			// The applied fit scale is capped at DEFAULT_MAX_SCALE. For example, a 100x50 bitmap
			// in a 1080x1920 view would fit at 10.8 but is scaled by 5, while mInitialScale keeps
			// 10.8.
			if(mInitialScale > DEFAULT_MAX_SCALE) {
				mImageMatrix.postScale(DEFAULT_MAX_SCALE, DEFAULT_MAX_SCALE);
			} else {
				mImageMatrix.postScale(mInitialScale, mInitialScale);
			}
			mSavedImageMatrix.set(mImageMatrix);
		}
		
		super.setImageMatrix(mImageMatrix);
	}
	
	/**
	 * Returns the largest uniform scale at which the whole bitmap fits in the view, swapping the
	 * bitmap's sides for 90 and 270. For example, a 400x300 bitmap at 90 degrees in a 600x800 view
	 * gives min(600/300, 800/400) = 2.
	 */
	private float getInitialScale(Bitmap bitmap)
	{
		float imageWidth = super.getWidth();
		float imageHeight = super.getHeight();
		float bmpWidth = bitmap.getWidth();
		float bmpHeight = bitmap.getHeight();
		
		float widthRatio = 1.0f;
		float heightRatio = 1.0f;
		
		if (mDegree == 90 || mDegree == 270) {
			widthRatio = imageWidth / bmpHeight;
			heightRatio = imageHeight / bmpWidth;
		} else {
			widthRatio = imageWidth / bmpWidth;
			heightRatio = imageHeight / bmpHeight;
		}
		return Math.min(widthRatio, heightRatio);
	}
	
	/**
	 * Returns whether the event was consumed. ACTION_DOWN starts a drag from the saved matrix,
	 * ACTION_MOVE pans only in drag mode, and ACTION_UP ends any gesture and saves the shown
	 * matrix as the new base.
	 */
	private boolean onTouchDragEvent(MotionEvent event, int action) 
	{
		boolean isDrage = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			actionDown(event);
			setMode(MODE_DRAG);
			break;
		case MotionEvent.ACTION_MOVE:
			if(mMode == MODE_DRAG) {
				actionMove(event);
				// mImageMatrix is not reset between drag moves, so the reference point is updated
				// to keep each translation incremental.
				mMovePoint.set(event.getX(), event.getY());
			} else {
				isDrage = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			setMode(MODE_NONE);
			mSavedImageMatrix.set(super.getImageMatrix());
			break;
		default:
			isDrage = false;
		}
		return isDrage;
	}
	
	/**
	 * Handles the second finger. ACTION_POINTER_DOWN starts a pinch, ACTION_MOVE zooms only in
	 * zoom mode, and ACTION_POINTER_UP saves the shown matrix and sets MODE_NONE, so later moves
	 * do nothing until a new ACTION_DOWN.
	 */
	private boolean onTouchPointerEvent(MotionEvent event, int action) 
	{
		boolean isPinch = true;
		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
			actionPointerDown(event);
			setMode(MODE_ZOOM);
			break;
		case MotionEvent.ACTION_MOVE:
			if(mMode == MODE_ZOOM) {
				isPinch = actionPointerMove(event);
			} else {
				isPinch = false;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			setMode(MODE_NONE);
			mSavedImageMatrix.set(super.getImageMatrix());
			break;
		default:
			isPinch = false;
		}
		return isPinch;
	}
	
	/**
	 * Overwrites one of the nine entries, given as a Matrix.M* index, and leaves the rest
	 * unchanged.
	 */
	private void setValueToImageMatrix(int index, float value, Matrix matrix)
	{
		float[] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);
		values[index] = value;
		matrix.setValues(values);
	}
	
	/**
	 * Centres the image horizontally when it is no wider than the view; at 90 and 270 the
	 * on-screen width is the bitmap height. At 90 and 180 the image extends left of its
	 * translation point, so the translation goes to its right edge. For example, a 1000-wide view
	 * and a 600-wide image give 200, or 800 when rotated.
	 */
	private void setCenteringX(Bitmap bitmap, float scale, Matrix matrix, int degree)
	{
		float imageWidth = super.getWidth();
		float bmpWidth = bitmap.getWidth();
		float bmpHeight = bitmap.getHeight();
		float picWidth = bmpWidth * Math.abs(scale);
		float picHeight = bmpHeight * Math.abs(scale);
		float diff = 0;
		
		if (degree == 90 || degree == 270) {
			diff = imageWidth - picHeight;
		} else {
			diff = imageWidth - picWidth;
		}
		
		if(diff < 0){
			return;
		}
			
		float xPos = diff / 2;
		if (degree == 90 || degree == 180) {
			setValueToImageMatrix(Matrix.MTRANS_X,imageWidth - xPos, matrix);
		} else if (degree == 0 || degree == 270) {
			setValueToImageMatrix(Matrix.MTRANS_X, xPos, matrix);
		} 
	}
	
	/**
	 * Vertical counterpart of setCenteringX. At 180 and 270 the image extends upward from its
	 * translation point, so the translation goes to its bottom edge, imageHeight - yPos.
	 */
	private void setCenteringY(Bitmap bitmap, float scale, Matrix matrix, int degree)
	{
		float imageHeight = super.getHeight();
		float bmpHeight = bitmap.getHeight();
		float bmpWidth = bitmap.getWidth();
		float picHeight = bmpHeight * Math.abs(scale);
		float picWidth = bmpWidth * Math.abs(scale);
		float diff = 0;
		float[] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);
		
		if (degree == 90 || degree == 270) {
			diff = imageHeight - picWidth;
		} else {
			diff = imageHeight - picHeight;
		}
		
		if(diff < 0){
			return;
		}
			
		float yPos = diff / 2;
		if (degree == 0 || degree == 90) {
			setValueToImageMatrix(Matrix.MTRANS_Y, yPos, matrix);
		} else if (degree == 180 || degree == 270) {
			setValueToImageMatrix(Matrix.MTRANS_Y, imageHeight - yPos, matrix);
		} 
	}
	
	/**
	 * When the image is at least as wide as the view, clamps the x translation so no gap shows at
	 * either side. At 0 and 270 the translation is the left edge; for example, with a 1000 view
	 * and a 1500 image it stays within [-500, 0], so 120 becomes 0. At 90 and 180 it is the right
	 * edge, kept within [imageWidth, displayed width].
	 */
	private void chkXPosition(Bitmap bitmap, float scale, Matrix matrix, int degree)
	{
		float imageWidth = super.getWidth();
		float bmpWidth = bitmap.getWidth();
		float bmpHeight = bitmap.getHeight();
		float picWidth = bmpWidth * Math.abs(scale);
		float picHeight = bmpHeight * Math.abs(scale);
		
		float[] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);
		float xPos = values[Matrix.MTRANS_X];
		
		if (degree == 90 || degree == 270) {
			if(imageWidth > picHeight) return;
		} else {
			if(imageWidth > picWidth) return;
		}
		if (degree == 0) {
			if(xPos > 0) {
				setValueToImageMatrix(Matrix.MTRANS_X, 0, matrix);
			} else if (xPos + picWidth < imageWidth) {
				setValueToImageMatrix(Matrix.MTRANS_X, imageWidth - picWidth, matrix);
			}
		} else if (degree == 90) {
			if(xPos - picHeight > 0) {
				setValueToImageMatrix(Matrix.MTRANS_X, picHeight, matrix);
			} else if (xPos < imageWidth) {
				setValueToImageMatrix(Matrix.MTRANS_X, imageWidth, matrix);
			}
		} else if (degree == 180) {
			if(xPos - picWidth > 0) {
				setValueToImageMatrix(Matrix.MTRANS_X, picWidth, matrix);
			} else if (xPos < imageWidth) {
				setValueToImageMatrix(Matrix.MTRANS_X, imageWidth, matrix);
			}
		} else if (degree == 270) {
			if(xPos > 0) {
				setValueToImageMatrix(Matrix.MTRANS_X, 0, matrix);
			} else if (xPos + picHeight < imageWidth) {
				setValueToImageMatrix(Matrix.MTRANS_X, imageWidth - picHeight, matrix);
			}
		}
	}
	
	/**
	 * Vertical counterpart of chkXPosition, using the on-screen height (picWidth at 90 and 270).
	 * At 0 and 90 the translation is the top edge, kept within [imageHeight - height, 0]. At 180
	 * and 270 it is the bottom edge, kept within [imageHeight, height].
	 */
	private void chkYPosition(Bitmap bitmap, float scale, Matrix matrix, int degree)
	{		
		float imageHeight = super.getHeight();
		float bmpHeight = bitmap.getHeight();
		float bmpWidth = bitmap.getWidth();
		float picHeight = bmpHeight * Math.abs(scale);
		float picWidth = bmpWidth * Math.abs(scale);
		
		
		float[] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);
		float yPos = values[Matrix.MTRANS_Y];
		
		if (degree == 90 || degree == 270) {
			if(imageHeight > picWidth) return;
		} else {
			if(imageHeight > picHeight) return;
		}
		if (degree == 0) {
			if(yPos > 0) {
				setValueToImageMatrix(Matrix.MTRANS_Y, 0, matrix);
			} else if (yPos + picHeight < imageHeight) {
				setValueToImageMatrix(Matrix.MTRANS_Y, imageHeight - picHeight, matrix);
			}
		} else if (degree == 90) {
			if(yPos > 0) {
				setValueToImageMatrix(Matrix.MTRANS_Y, 0, matrix);
			} else if (yPos + picWidth < imageHeight) {
				setValueToImageMatrix(Matrix.MTRANS_Y, imageHeight - picWidth, matrix);
			}
		} else if (degree == 180) {
			if(yPos - picHeight > 0) {
				setValueToImageMatrix(Matrix.MTRANS_Y, picHeight, matrix);
			} else if (yPos < imageHeight) {
				setValueToImageMatrix(Matrix.MTRANS_Y, imageHeight, matrix);
			}
		} else if (degree == 270) {
			if(yPos - picWidth > 0) {
				setValueToImageMatrix(Matrix.MTRANS_Y, picWidth, matrix);
			} else if (yPos < imageHeight) {
				setValueToImageMatrix(Matrix.MTRANS_Y, imageHeight, matrix);
			}
		}
	}
	
	/**
	 * Returns null when no path is set, which drawInitial treats as nothing to show.
	 */
	private Bitmap getBitmap(String filePath)
	{
		if(mFilePath == null) {
			return null;
		}
		return loadBitmap(mFilePath);
	}
	
	private Bitmap loadBitmap(String filePath)
	{	
		int reqWidth = super.getWidth();
		int reqHeight = super.getHeight();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		return loadImage(filePath, options, reqWidth, reqHeight);
	}
	
	/**
	 * Decodes in two passes. The first only fills outWidth and outHeight; the second decodes the
	 * pixels, subsampled when the file is larger than the view on either axis.
	 */
	private Bitmap loadImage(String filePath, BitmapFactory.Options option, int reqWidth, int reqHeight)
	{
		Bitmap bitmap = null;
		decode(option, filePath, true);
		int width = option.outWidth;
		int height = option.outHeight;
		if(chkSize(width, height, reqWidth, reqHeight)) {
			option.inSampleSize = getBmpImageScale(width, height, reqWidth, reqHeight);
		}
		bitmap = decode(option, filePath, false);
		
		return bitmap;
	}
	
	/**
	 * With checkDimensions true, decodeFile only reads the size into options and returns null.
	 * With false it returns the bitmap, or null if the file cannot be decoded.
	 */
	private Bitmap decode(BitmapFactory.Options options, String filePath, boolean checkDimensions)
	{
		Bitmap bitmap = null;
		options.inJustDecodeBounds = checkDimensions;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		return bitmap;
	}
	
	/**
	 * Each ratio has 1 added before it is truncated, and the larger is kept. For example, a
	 * 4000x3000 file for a 1080x1920 view gives max(int(4.70), int(2.56)) = 4, which decodes at
	 * 1000x750. BitmapFactory rounds other values down to a power of two.
	 */
	private int getBmpImageScale(float width, float height, float reqWidth, float reqHeight)
	{
		int widthRatio = (int) ((width / reqWidth) + 1);
		int heightRatio = (int) ((height / reqHeight) + 1);
		return Math.max(widthRatio, heightRatio);
	}
	
	/**
	 * Starts the drag from the saved matrix, dropping any changes to mImageMatrix that were never
	 * saved.
	 */
	private void actionDown(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		mMovePoint.set(x, y);
		mImageMatrix.set(mSavedImageMatrix);
	}
	
	/**
	 * Translates by the finger's movement since the last event; for example, moving from (100,200)
	 * to (130,190) shifts the image by (30,-10).
	 */
	private void actionMove(MotionEvent event)
	{
		PointF movePoint = new PointF(event.getX(), event.getY());
		float x = movePoint.x - mMovePoint.x;
		float y= movePoint.y - mMovePoint.y;
		mImageMatrix.postTranslate(x, y);
		super.setImageMatrix(mImageMatrix);
	}
	
	/**
	 * Records the span and midpoint that the pinch scales from, and saves the shown matrix as its
	 * base. A span under 10 pixels returns false and leaves the earlier values in place.
	 */
	private boolean actionPointerDown(MotionEvent event)
	{
		float span = getSpan(event);
		if(span < 10) {
			return false;
		}
		
		mSpan = span;
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		mMidPoint.set( x / 2, y / 2);
		mSavedImageMatrix.set(super.getImageMatrix());
		
		return true;
	}
	
	/**
	 * Each move restarts from the saved matrix and applies the whole zoom since the pinch began.
	 * The total scale must lie within [mInitialScale, mMaxScale]; otherwise the move is rejected
	 * and the display keeps its last accepted zoom. For example, a saved scale of 2 with a span
	 * going from 200 to 300 gives 3.
	 */
	private boolean actionPointerMove(MotionEvent event)
	{
		mImageMatrix.set(mSavedImageMatrix);
		
		float[] values = new float[MATRIX_VALUES_NUM];
		float scale = DEFAULT_SCALE;
		mImageMatrix.getValues(values);
		
		if (mDegree == 0 || mDegree == 180) {
			scale = Math.abs(values[0]);
		} else if (mDegree == 90 || mDegree == 270) {
			scale = Math.abs(values[1]);
		} 
		scale *= getScale(event);
		
		mScale = scale;
		
		if(mScale < mInitialScale) {
			return false;
		}
		if(mScale > mMaxScale){
			return false;
		}
		
		scale = getScale(event);
		mImageMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		super.setImageMatrix(mImageMatrix);
		return true;
	}
	
	private float getScale(MotionEvent event)
	{
		float span = getSpan(event);
		float scale = span / mSpan;
		return scale;
	}
	
	private float getMatrixScale(Matrix matrix)
	{
		float[] values = new float[MATRIX_VALUES_NUM];
		matrix.getValues(values);
		float scale = values[0];
		if(scale == 0) {
			scale = 1.0f;
		}
		return scale;
	}
	
	/**
	 * Distance between pointers 0 and 1; the event must carry at least two pointers.
	 */
	private float getSpan(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * True when the file exceeds the view on either axis, which is when loadImage sets a sample
	 * size.
	 */
	private boolean chkSize(int width, int height, int reqWidth, int reqHeight)
	{
		return width > reqWidth || height > reqHeight;
	}

}
