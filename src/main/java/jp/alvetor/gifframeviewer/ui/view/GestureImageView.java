/*
 * A custom View that draws a bitmap through a Matrix and lets the user pan by dragging or flinging
 * and zoom by double tap, with the image turned by a Rotation value. Every touch goes to a
 * ScaleGestureDetector and a GestureDetector, and scroll callbacks move scrollLeft and scrollTop,
 * which are clamped in rotated image coordinates. refreshDisplay then rebuilds baseMatrix from
 * scale, defaultScale, scroll and rotation and hands it with baseImage to onDraw. Zoom and fling
 * run as animation objects posted on a Handler, reporting through adapter callbacks. A base image
 * must be set before refreshDisplay has any effect, since updateMatrix returns early without one.
 */
package jp.alvetor.gifframeviewer.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class GestureImageView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    /**
     * Read once when the class loads; the array slot starts at 0, so a query that writes nothing
     * falls back to 2048.
     */
    private static final int maxTextureSize;

    public static int getMaxTextureSize() {
        return maxTextureSize;
    }

    static {
        // 最大テクスチャーサイズ取得
        final int textureSize[] = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSize, 0);
        final int defaultSize = 2048;
        maxTextureSize = (textureSize[0] != 0) ? textureSize[0] : defaultSize;
    }

    /**
     * Bound to the Looper of the thread that builds the view; both animation types post their
     * steps here.
     */
    private Handler handler=new Handler();

    /**
     * Must never be null: isRotated90 throws on null, and resetState puts it back to R_0.
     */
    private Rotation rotation = Rotation.R_0;
    /**
     * Source画像サイズ
     * [0]は、width
     * [1]は、height
     */
    private int[] originalImageSize;

    /**
     * 表示位置計算用のMatrix
     */
    private Matrix baseMatrix;

    /**
     * 現在画面表示に利用しているMatrix
     */
    private Matrix displayMatrix;

    private Bitmap baseImage;
    private Bitmap displayBitmap;
    private Paint paint;

    /**
     * Multiplied with the user zoom in updateMatrix to give the real pixel scale; set by
     * setBaseImage and reset to 1.
     */
    private float defaultScale;
    /** zoom factor */
    float scale=1;
    /**
     * scale is the user zoom; the scroll values below are in rotated original-image pixels, so
     * view distances are divided by scale before being added to them.
     */
    public float getScale() {
        return scale;
    }

    /** scroll offset */
    float scrollLeft;
    /**
     * clampScroll keeps scrollLeft between 0 and image width minus view width divided by scale.
     */
    public float getScrollLeft() {
        return scrollLeft;
    }

    float scrollTop;
    public float getScrollTop() {
        return scrollTop;
    }

    /** ダブルタップ時に等倍とフィット倍率を交互に切り替えるフラグ */
    private boolean fillToggle;

    /** デバッグ表示フラグ */
    private boolean drawDebug;

    /**
     * Second monitor held together with the instance monitor by refreshDisplay and setBaseImage,
     * so the image cannot change between building the matrix and handing it to onDraw.
     */
    private final Object lock = new Object();
    protected final Object getLock(){return lock;}

    // ---------- コンストラクタ
    public GestureImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.scaleDetector = new ScaleGestureDetector(ctx, scaleListener);
        this.baseMatrix=new Matrix();

        // displayMatrix starts as the same object as baseMatrix, so updateMatrix on baseMatrix
        // changes what onDraw uses even before setDisplayImage runs.
        this.displayMatrix=baseMatrix;
    }

    /** ジェスチャー管理 */
    private GestureDetector gestureDetector = new GestureDetector(this.getContext(), this);

    /** ピンチ操作管理 */
    private ScaleGestureDetector scaleDetector;

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor builds scaleDetector.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleListener(this);

    private final ZoomCallback zoomCallback=new ZoomAdapter(this);
    ZoomAnimation zoomAnimation;
    /**
     * Any running zoom is cancelled first, so only one zoom animation drives scale and scroll; the
     * start values are the current scale and scroll, the targets are in image coordinates.
     */
    protected void animateZoom(float toScale, float toX, float toY)
    {
        cancelZoom();
        zoomAnimation = new ZoomAnimation(handler, scale, toScale, scrollLeft, scrollTop, toX, toY, getRotatedWidth(), getRotatedHeight(), zoomCallback);
        zoomAnimation.start();
    }

    private final FlingCallback flingCallback = new FlingAdapter(this);
    FlingAnimation flingAnimation;
    /**
     * Cancels the previous fling before starting a new one from the detector's velocities.
     */
    protected void startFling(float velocityX, float velocityY)
    {
        cancelFling();
        flingAnimation = new FlingAnimation(handler, velocityX, velocityY, flingCallback);
        flingAnimation.start();
    }

    /**
     * ZoomAnimation終了
     */
    protected void cancelZoom()
    {
        if ( zoomAnimation != null )
            zoomAnimation.cancel();
    }

    /**
     * FlingAnimation終了
     */
    protected void cancelFling()
    {
        if ( flingAnimation != null )
            flingAnimation.cancel();
    }

    /**
     * 現在の倍率・スクロール位置・回転から表示用Matrixを組み立てる。
     */
    private synchronized void updateMatrix(Matrix matrix, boolean fromLayout)
    {
        // Without a base image the matrix is left as it was.
        if ( baseImage == null )
            return;

        // Combined scale, e.g. defaultScale 0.5 with user zoom 2 gives 1.0.
        final float baseScale = scale * defaultScale;
        final int rotationDegree = rotation.getDegrees();

        final int width=getCurrentBaseImageWidth();
        final int height=getCurrentBaseImageHeight();

        float scaledScrollLeft = scrollLeft * scale;
        float scaledScrollTop = scrollTop * scale;

        // The visible span is the view size times baseScale, capped at the view size; the scroll
        // is then capped so span plus scroll stays within the scaled image. Example: view 1000,
        // baseScale 0.5 gives span 500; image 1600 scales to 800; a scaled scroll of 400 gives 900
        // > 800, so the scroll becomes 300.
        int widthCenteringSpace = (int)(getWidth() * baseScale);
        int heightCenteringSpace = (int)(getHeight() * baseScale);

        if ( widthCenteringSpace > getWidth() )
            widthCenteringSpace = getWidth();
        if ( heightCenteringSpace > getHeight())
            heightCenteringSpace = getHeight();

        float widthScroll = scaledScrollLeft;
        float heightScroll = scaledScrollTop;

        if ( widthCenteringSpace + widthScroll > width * baseScale )
            widthScroll = width * baseScale - widthCenteringSpace;
        if ( widthScroll < 0 )
            widthScroll = 0;

        if ( heightCenteringSpace + heightScroll > height * baseScale )
            heightScroll = height * baseScale - heightCenteringSpace;
        if ( heightScroll < 0 )
            heightScroll = 0;

        // Reset then scale, so each call rebuilds the matrix from scratch instead of stacking on
        // old transforms.
        matrix.reset();
        matrix.postScale(baseScale, baseScale);

        // Translation and rotation are applied only on this path; with fromLayout false the matrix
        // holds the scale alone.
        if ( fromLayout ){
            float left = -widthScroll;
            float top = -heightScroll;
            // 画像がViewより小さい場合は中央に表示
            if ( width * baseScale < getWidth() )
                left = (getWidth() - width*baseScale) / 2f;
            // Centres a short axis, e.g. view 1000 and scaled width 800 give left 100.
            if ( height * baseScale < getHeight() )
                top = (getHeight() - height * baseScale) / 2f;
            // Moves the unrotated bitmap's centre to the origin, rotates, then shifts by half the
            // rotated size, so the rotated image's top-left sits at the origin before left/top are
            // added.
            if ( rotationDegree != 0 ){
                // 画像中心を原点へ移動してから回転し、回転後の中心へ戻す
                matrix.postTranslate(
                        -(baseImage.getWidth()/2f * baseScale),
                        -(baseImage.getHeight()/2f * baseScale));
                matrix.postRotate(rotationDegree);      // 回転
                matrix.postTranslate(
                        width/2f*baseScale,
                        height/2f*baseScale);
            }
            matrix.postTranslate(left, top);
        }
    }

    /**
     * 画像をViewに合わせる倍率を計算。
     * 現在の対応方向(Rotation)に合わせたサイズを引数に渡す。
     * isFillがfalse：縦横の倍率の小さい方を採用
     * isFillがtrue ：縦横の倍率の大きい方を採用
     */
    private float computeFitScale(final float width, final float height, final boolean isFill) {
        // Without a source size this yields 0, which setScale later ignores.
        if (originalImageSize == null){
            return 0;
        }

        // Example: view 1080x1920, image 2160x1920 give ratios 0.5 and 1.0; fit takes 0.5, fill
        // takes 1.0.
        float displayScaleW=(float)getWidth()/width;
        float displayScaleH=(float)getHeight()/height;
        float displayScale=isFill
                ?(displayScaleW < displayScaleH ? displayScaleH : displayScaleW)
                :(displayScaleW > displayScaleH ? displayScaleH : displayScaleW);

        return displayScale;
    }

    /** 回転状態に応じて横方向の値を選ぶ */
    protected final float pickRotatedX(float x, float y) {
        // Under 90 or 270 degrees the horizontal value comes from the vertical argument.
        return isRotated90()?y:x;
    }
    /** 回転状態に応じて横方向の値を選ぶ */
    protected final int pickRotatedWidth(int x, int y) {
        return isRotated90()?y:x;
    }
    /** スクロール位置に、View上の長さの半分を画像座標で加えた値(横) */
    protected float viewToImageX(int x) {
        // Called with the view width, this gives the horizontal centre of the visible region, e.g.
        // scrollLeft 100, width 1000, scale 2 gives 100 + 250 = 350.
        return scrollLeft+(x/scale)/2;
    }
    /** 回転状態を考慮した横方向の中心座標 */
    protected float viewToImageXAxis(int x,int y) {
        // Both axes are converted first, then swapped when the rotation is 90 or 270.
        return pickRotatedX(viewToImageX(x),viewToImageY(y));
    }

    /** 回転状態に応じて縦方向の値を選ぶ */
    protected final float pickRotatedY(float x, float y) {
        return isRotated90()?x:y;
    }
    /** 回転状態に応じて縦方向の値を選ぶ */
    protected final int pickRotatedHeight(int x, int y) {
        return isRotated90()?x:y;
    }

    /** スクロール位置に、View上の長さの半分を画像座標で加えた値(縦) */
    protected float viewToImageY(int y) {
        return scrollTop+(y/scale)/2;
    }
    /** 回転状態を考慮した縦方向の中心座標 */
    protected float viewToImageYAxis(int x,int y) {
        return pickRotatedY(viewToImageX(x),viewToImageY(y));
    }

    /**
     * The visible span in image pixels is the view size over scale, truncated; the scroll is
     * pulled back so that span ends at the image edge, then floored at 0, so an image smaller than
     * the view always scrolls to 0. Example: image 1600, view 1000, scale 1 allow at most 600.
     * onImageChanged runs on every clamp, even when nothing moved.
     */
    final void clampScroll()
    {
        final int width=getRotatedOriginalImageWidth();
        final int height=getRotatedOriginalImageHeight();

        int scrollWidht = (int)(getWidth() / scale);
        int scrollHeight = (int)(getHeight() / scale);

        if ( scrollLeft + scrollWidht > width )
            scrollLeft = width - scrollWidht;
        if ( scrollLeft < 0 )
            scrollLeft = 0;
        if ( scrollTop + scrollHeight > height )
            scrollTop = height - scrollHeight;
        if ( scrollTop < 0 )
            scrollTop = 0;

        onImageChanged();
    }

    /**----------
     * 全体イベント
     ----------*/
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event, scale first; the event counts as handled if either
        // reports it.
        boolean scaleDone = scaleDetector.onTouchEvent(ev);
        boolean gestureDone = gestureDetector.onTouchEvent(ev);
        if ( !gestureDone && !scaleDone )
            return super.onTouchEvent(ev);
        return true;
    }

    protected synchronized int getBaseImageHeight()
    {
        return (baseImage != null ) ? baseImage.getHeight() : 0 ;
    }
    protected synchronized int getBaseImageWidth()
    {
        return (baseImage != null ) ? baseImage.getWidth() :  0;
    }

    protected float getCenterX()
    {
        // Centre of the visible region in image coordinates, ignoring rotation.
        return viewToImageX(getWidth());
    }
    protected float getCenterY()
    {
        return viewToImageY(getHeight());
    }

    /**
     * 表示中の画像サイズを回転を考慮して返す
     */
    protected synchronized int getCurrentBaseImageHeight() {
        // Bitmap size with width and height swapped under 90 or 270 degrees; updateMatrix uses
        // this as the rotated on-screen size.
        return (baseImage != null ) ? pickRotatedHeight(baseImage.getWidth(), baseImage.getHeight()) : 0;
    }
    protected synchronized int getCurrentBaseImageWidth() {
        return (baseImage != null ) ? pickRotatedWidth(baseImage.getWidth(), baseImage.getHeight()) : 0;
    }

    /**
     * デフォルト倍率を返す
     */
    public float getDefaultScale(){
        return defaultScale;
    }

    /**
     * The larger ratio makes the image cover the whole view, cropping one axis.
     */
    protected float getFillScreenScale()
    {
        // 大きい方を採用
        return computeFitScale(getRotatedOriginalImageWidth(),getRotatedOriginalImageHeight(),true);
    }

    public float getFitScreenScale()
    {
        // 小さい方を採用
        return computeFitScale(getRotatedOriginalImageWidth(),getRotatedOriginalImageHeight(),false);
    }

    /**
     * The original size may differ from the bitmap size when set through the four-argument
     * setBaseImage; scroll clamping and fit scales use it, while the matrix uses the bitmap size.
     */
    protected synchronized int getOriginalImageHeight()
    {
        return (originalImageSize != null) ? originalImageSize[1] : 0;
    }
    protected synchronized int getOriginalImageWidth()
    {
        return (originalImageSize != null) ? originalImageSize[0] : 0;
    }

    protected float getRotatedCenterX()
    {
        return viewToImageXAxis(getWidth(), getHeight());
    }
    protected float getRotatedCenterY()
    {
        return viewToImageYAxis(getWidth(), getHeight());
    }

    /**
     * 回転を考慮したViewのheight
     */
    protected int getRotatedHeight()
    {
        return pickRotatedHeight(getWidth(), getHeight());
    }

    /**
     * @return 回転を考慮した元画像のheight
     */
    protected synchronized int getRotatedOriginalImageHeight()
    {
        return (originalImageSize != null) ? pickRotatedHeight(originalImageSize[0], originalImageSize[1]) : 0;
    }
    /**
     * @return 回転を考慮した元画像のwidth
     */
    protected synchronized int getRotatedOriginalImageWidth()
    {
        return (originalImageSize != null) ? pickRotatedWidth(originalImageSize[0], originalImageSize[1]) : 0;
    }

    /** 回転を考慮したViewのwidth */
    protected int getRotatedWidth() {
        return pickRotatedWidth(getWidth(), getHeight());
    }

    /**
     * Hook with no body here, called from clampScroll after every scroll or zoom change.
     */
    protected void onImageChanged(){

    };

    @Override
    protected void onDetachedFromWindow() {
        // Drops the image and zoom state, then cancels both animations and clears their
        // references.
        resetState();
        super.onDetachedFromWindow();

        cancelZoom();
        cancelFling();

        zoomAnimation = null;
        flingAnimation = null;
    }

    /**
     * view描画
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until an image and matrix are set, or once the bitmap is recycled.
        if ((displayBitmap == null) || displayBitmap.isRecycled() || displayMatrix==null)
            return;

        canvas.drawBitmap(displayBitmap, displayMatrix, paint);

        if (drawDebug) {
        }
    }

    /**
     * @see #startFling
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocities come from the GestureDetector in pixels per second.
        startFling(velocityX, velocityY);
        return true;
    }

    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * スクロール
     */
    @Override
    public boolean onScroll(MotionEvent eS, MotionEvent eE, float distanceX, float distanceY) {
        // Moves of 1 pixel or less on both axes are ignored; the distance is divided by scale
        // inside scrollBy, and the view is redrawn only if the position really changed.
        if ( Math.abs(distanceX) > 1 || Math.abs(distanceY) > 1 ){
            if ( scrollBy(distanceX, distanceY, true) ){
                refreshDisplay();
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    public void onShowPress(MotionEvent e) {}

    /**
     * タッチ開始時
     * @see #cancelFling()
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Any new touch stops a running fling.
        cancelFling();
        return true;
    }

    public boolean onDoubleTap(MotionEvent e) {
        // Double taps always take the animated path.
        doubleTapZoom(e.getX(), e.getY(), true);
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    /**
     * These return false in this class; subclasses can override them.
     */
    protected boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    protected boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    protected boolean onScaleEnd(ScaleGestureDetector detector) {
        return false;
    }

    /**
     * Matrixを更新し、表示画像として設定する<br/>
     * onDrawされる
     */
    public synchronized void refreshDisplay()
    {
        // Holds the instance monitor and the lock, the same pair setBaseImage holds, so the matrix
        // and the image it is paired with come from one state.
        synchronized (getLock()) {
            updateMatrix(baseMatrix, true);
            setDisplayImage(baseImage, baseMatrix);
        }
    }

    /**
     * View上の位置を画像座標に変換し、その位置へアニメーションでズームする
     */
    protected void animateZoomAt(float toScale, float x, float y){
        // Converts the view point to image coordinates, e.g. scrollLeft 100, x 400, scale 2 gives
        // 300.
        animateZoom(toScale, scrollLeft + (x / scale), scrollTop + (y / scale));
    }

    /**
     * ダブルタップ時の拡大縮小処理<br/>
     *
     */
    protected void doubleTapZoom(float x, float y, boolean isAnimate){
        // At exactly the fit scale the target is fill and the toggle clears; below fit it is fit;
        // above fit with fit under 1 it alternates 1 and fit, starting with 1. Example: fit 0.5,
        // scale 0.8 go to 1, the next tap goes to 0.5, the one after to fill.
        float fitScale=getFitScreenScale();
        float targetScale;
        if ( scale == fitScale ) {
            targetScale = getFillScreenScale();
            fillToggle = false;
        } else if ( scale < fitScale ){
            targetScale = getFitScreenScale();
        } else  {
            if ( fitScale<1f ){
                targetScale = fillToggle ? fitScale : 1f;
                fillToggle = !fillToggle; // fillToggle反転
            }
            else{
                targetScale=1f;
            }
        }

        // The non-animated path removes the centring margin so x is relative to the image,
        // converts it with the current scale, then subtracts half the view at the target scale so
        // the tapped point becomes the centre. Example: scale 1, x 500, scroll 0, width 1000,
        // target 2 give 500 - 250 = 250.
        if ( isAnimate ){
            animateZoomAt(targetScale, x, y);
        } else {
            final float fullWidth = getRotatedOriginalImageWidth() * scale;
            final float fullHeight = getRotatedOriginalImageHeight() * scale;

            if ( fullWidth < getWidth() )
                x -= ((getWidth() - fullWidth) / 2f);
            if ( x < 0 )
                x = 0;
            if ( fullHeight < getHeight())
                y -= ((getHeight() - fullHeight) / 2f);
            if ( y < 0 )
                y = 0;

            if ( zoomAt(targetScale,
                    (x / scale) + scrollLeft - (getWidth() / targetScale / 2f),
                    (y / scale) + scrollTop - (getHeight() / targetScale / 2f)) )
                refreshDisplay();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Running animations were started from the old view size, so they are stopped.
        cancelZoom();
        cancelFling();
    }

    /**
     * Scroll offsets and the matrices are kept; only image, scales, size, toggle and rotation are
     * cleared.
     */
    protected synchronized void resetState()
    {
        baseImage = null;
        displayBitmap = null;
        defaultScale = 1;
        scale = 1;
        originalImageSize = null;
        fillToggle = false;
        rotation = Rotation.R_0;
    }

    protected final boolean isRotated90()
    {
        // A null rotation is refused explicitly before the switch.
        if(rotation==null) throw new NullPointerException();
        switch(rotation){
            case R_90:
            case R_270:
                return true;
        }
        return false;
    }
    /**
     * 元画像サイズをBitmapのサイズとして基準画像を設定する
     * @param baseImage
     * @param defaultScale
     * @return 以前の基準画像
     */
    public Bitmap setBaseImage(Bitmap baseImage, float defaultScale){
        // Uses the bitmap's own size as the source size.
        return setBaseImage(
                baseImage,
                defaultScale,
                ((baseImage == null) ? 0 : baseImage.getWidth()),
                ((baseImage == null) ? 0 : baseImage.getHeight())
        );
    }

    /**
     * 基準画像と元画像サイズを設定する
     * @param baseImage
     * @return 以前の基準画像
     */
    protected synchronized Bitmap setBaseImage(Bitmap baseImage, float defaultScale, int originalWidth, int originalHeight)
    {
        // ロックの理由： refreshDisplayと干渉
        synchronized(getLock()){
            // The previous bitmap is returned and not recycled here, leaving it to the caller; the
            // new image is not shown until refreshDisplay runs.
            Bitmap oldBitmap=this.baseImage;
            this.baseImage = baseImage;
            this.defaultScale = defaultScale;
            if ( baseImage == null ){
                originalImageSize = null;
            }
            else{
                setOriginalImageSize(originalWidth, originalHeight);
            }

            return oldBitmap;
        }
    }

    /**
     * 表示画像とMatrixを設定し、再描画を要求する
     * @param diaplayBitmap
     */
    protected void setDisplayImage(Bitmap diaplayBitmap,Matrix diaplayMatrix)
    {
        // postInvalidate may be called from any thread; onDraw later reads these two fields.
        this.displayBitmap = diaplayBitmap;
        this.displayMatrix= diaplayMatrix;
        // 再描画命令
        super.postInvalidate();
    }

    /**
     * The new position is clamped before the comparison, so the result is false when the request
     * ends where the scroll already was.
     */
    protected boolean scrollTo( float newScrollLeft, float newScrollTop )
    {
        float scrollLeftOld = scrollLeft;
        float scrollTopOld = scrollTop;

        scrollLeft = newScrollLeft;
        scrollTop = newScrollTop;
        clampScroll();
        return ( scrollLeftOld != scrollLeft || scrollTopOld != scrollTop );
    }

    /**
     * @param newScale 新しい倍率
     * @param newScrollLeft
     * @param newScrollTop
     * @return 倍率かスクロール位置が変わったか
     */
    public boolean zoomAt(float newScale, float newScrollLeft, float newScrollTop)
    {
        // Scale is set before the scroll so clampScroll uses the new zoom; scrollTo is evaluated
        // first in the return, so the scroll is applied even when the scale changes.
        final float oldScale = scale;
        setScale( newScale );

        return scrollTo(newScrollLeft,  newScrollTop)
                || oldScale != scale;
    }

    /**
     * @param addDistanceX 左-> x=+
     * @param addDistanceY
     * @param isDisplayCoordinates trueの場合、距離を現在の倍率で割る
     * @return スクロール位置が変わったか
     */
    protected boolean scrollBy (float addDistanceX, float addDistanceY, boolean isDisplayCoordinates)
    {
        // Distances follow the GestureDetector sign, so a positive value moves the view right or
        // down; e.g. 10 view pixels at scale 2 move 5 image pixels.
        if ( isDisplayCoordinates )
        {
            addDistanceX /= scale;
            addDistanceY /= scale;
        }

        final float oldScrollLeft = scrollLeft;
        final float oldScrollTop = scrollTop;

        scrollLeft += addDistanceX;
        scrollTop += addDistanceY;

        clampScroll();

        return oldScrollLeft != scrollLeft || oldScrollTop != scrollTop;
    }

    /**
     * @param drawDebug 各種デバッグ情報を表示する
     */
    protected void setDrawDebug(boolean drawDebug)
    {
        this.drawDebug = drawDebug;
    }

    protected synchronized void setOriginalImageSize(int width, int height)
    {
        // An existing array is reused and overwritten in place.
        if ( originalImageSize != null ){
            originalImageSize[0] = width;
            originalImageSize[1] = height;
        } else {
            originalImageSize = new int[]{width, height};
        }
    }

    /**
     * 0以下の倍率は無視する
     * @param toScale
     */
    public void setScale(float toScale)
    {
        // Zero or negative values, such as the 0 from computeFitScale without a source size, leave
        // the scale unchanged.
        if ( toScale <= 0 )
            return;
        this.scale = toScale;
    }
}
