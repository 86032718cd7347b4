/*
 * Draws an overlay on top of the camera view in one of two modes, chosen by tagDisplayMode:
 * rounded outlines marking where tags are searched for, or a still photo scaled to the view.
 * onMeasure records the frame size that both modes read, so it must have run before
 * setDisplayPhotoMode builds its bitmap or drawTagArea sizes its outlines. setDisplayTagAreaMode
 * and setDisplayPhotoMode switch the mode, store their settings and request a redraw, and onDraw
 * then calls drawTagArea or drawPhoto. The search-area ratios come from jnioxtags, keyed by the
 * resolution, square, landscape and 16:9 flags.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.renvedex.oxtags.impl.AppStorage;
import com.renvedex.oxtags.impl.jnioxtags;

//--------------------------------------------------------------------------------------------------

public class oxCamViewTagsLayer extends ImageView {
    /**
     * Chooses the stroke colour: true draws in indigo, false in indigo_bright.
     */
    private boolean brighterAreaMode;
    /**
     * Frame-sized copy of the last photo, owned by this view and recycled by clearBitmapPhoto;
     * null in tag-area mode or when no photo was given.
     */
    private Bitmap photoScan = null;
    private int mColorIndigo;
    private int mColorIndigoBright;
    /**
     * Frame size in pixels from the last onMeasure; zero until the first measure pass.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    private boolean tagSquareMode;
    private boolean tagMode16over9;
    private boolean tagImg5Mpx;
    private boolean tagLandscapeMode;
    /**
     * Outlines are drawn only when this is true; it starts false, so nothing is drawn until
     * setDisplayTagAreaMode turns it on.
     */
    private boolean tagTargetDetection;
    /**
     * True shows the search-area outlines and false shows the stored photo; onDraw reads it on
     * every draw.
     */
    public boolean tagDisplayMode;

    //--------------------------------------------------------------------------------------------------

    public oxCamViewTagsLayer(Context context) {
        super(context);

        // Colours are looked up by resource name through AppStorage, not by a generated id.
        mColorIndigo = getResources().getColor(AppStorage.getOxRessources(context, "indigo", "color"));
        mColorIndigoBright = getResources().getColor(AppStorage.getOxRessources(context, "indigo_bright", "color"));
        tagImg5Mpx = true;
        tagSquareMode = false;
        tagMode16over9 = false;
        tagDisplayMode = true;
        tagLandscapeMode = false;
    }

    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered size whatever the spec mode, so the overlay fills the space its parent
        // gives it.
        mFrameWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mFrameHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mFrameWidth, mFrameHeight);
    }

    //--------------------------------------------------------------------------------------------------

    protected void clearBitmapPhoto()
    {
        // Only the view's own copy is recycled; the photo passed to setDisplayPhotoMode is not
        // touched.
        if (photoScan != null && !photoScan.isRecycled()) {
            photoScan.recycle();
        }
        photoScan = null;
    }

    //--------------------------------------------------------------------------------------------------

    public void setDisplayTagAreaMode(boolean Img5Mpx, boolean SquareMode, boolean LandscapeMode, boolean Mode16over9, boolean TargetDetection) {
        clearBitmapPhoto();

        tagImg5Mpx = Img5Mpx;
        tagSquareMode = SquareMode;
        tagMode16over9 = Mode16over9;
        tagLandscapeMode = LandscapeMode;
        tagTargetDetection = TargetDetection;
        tagDisplayMode = true;
        brighterAreaMode = true;
        this.postInvalidate();
    }

    public void setDisplayPhotoMode(Bitmap photo, Boolean ConsumerMode) {
        clearBitmapPhoto();

        if (photo != null) {
            // Needs a measured frame, because Bitmap.createBitmap rejects a zero width or height.
            Bitmap bmp = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
            if (bmp != null) {
                Matrix matrix = new Matrix();

                float photoWidth = photo.getWidth();
                float photoHeight = photo.getHeight();
                float previewsWidth = mFrameWidth;
                float previewsHeight = mFrameHeight;

                // Scales each axis on its own, so the photo is stretched to fill the frame: a
                // 2000x1500 photo in a 1000x500 frame gets factors 0.5 and about 0.333.
                matrix.postScale(previewsWidth / photoWidth, previewsHeight / photoHeight);
                if (ConsumerMode) {
                    // The rotation is applied after scaling and about the frame centre, so the
                    // upside-down image still lands inside the bitmap.
                    matrix.postRotate(180, mFrameWidth / 2, mFrameHeight / 2);
                }

                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(photo, matrix, null);

                photoScan = bmp;
            }
        }
        // Photo mode is set even when photo is null; drawPhoto then draws nothing over the base
        // image.
        tagDisplayMode = false;
        brighterAreaMode = false;
        this.postInvalidate();
    }

    public void setDisplayBrigtherMode(boolean brighterArea) {
        brighterAreaMode = brighterArea;
        this.postInvalidate();
    }

    /**
     * Strokes a rounded outline whose right and bottom parameters are a width and a height, not
     * edges: the box spans left to left+right and top to top+bottom. Each corner is a 90-degree
     * arc of the oval inscribed in a radius-by-radius square at that corner. Each side is a
     * separate segment running from radius in from one corner to radius in from the next.
     */
    private void DrawRectanglesInCanvas(Canvas canvas, Path path, Paint mPaint, float radius, float left, float top, float right, float bottom) {
        // <--------- Corner 1 -------------------> <- Side ->
        float fleft = left;
        float fright = left + radius;
        float ftop = top;
        float fbottom = top + radius;

        // Arc angles run clockwise from the positive x axis: 180 starts the top-left corner, 270
        // the top-right, 360 the bottom-right and 90 the bottom-left.
        path.addArc(new RectF(fleft, ftop, fright, fbottom), 180, 90);
        path.moveTo(fright, ftop);
        fleft = left + right - radius; // UP
        path.lineTo(fleft, ftop);
        // <-------- Corner 2 ----------------->
        fright = left + right;
        fbottom = top + radius;
        path.addArc(new RectF(fleft, ftop, fright, fbottom), 270, 90);
        path.moveTo(fright, fbottom);
        ftop = top + bottom - radius; // RIGHT
        path.lineTo(fright, ftop);
        // <-------- Corner 3 ----------------->
        fleft = left + right - radius;
        fbottom = top + bottom;
        path.addArc(new RectF(fleft, ftop, fright, fbottom), 360, 90);
        path.moveTo(fleft, fbottom);

        fright = left + radius; // DOWN
        path.lineTo(fright, fbottom);
        // <-------- Corner 4 ----------------->
        fleft = left;
        ftop = top + bottom - radius;
        path.addArc(new RectF(fleft, ftop, fright, fbottom), 90, 90);
        path.moveTo(fleft, ftop);

        ftop = top + radius; // LEFT
        path.lineTo(fleft, ftop);
        // ---------------------------------------
        canvas.drawPath(path, mPaint);
    }

    private void drawTagArea(Canvas canvas) {
        float widthRatio = jnioxtags.searchAreaWidth(tagImg5Mpx, tagSquareMode, tagLandscapeMode);
        float heightRatio = jnioxtags.searchAreaHeight(tagImg5Mpx, tagSquareMode, tagLandscapeMode);
        float heightAlphaRatio = jnioxtags.searchAreaDissymetric(tagImg5Mpx, tagSquareMode, tagLandscapeMode);

        float width = mFrameWidth * widthRatio;
        // The dissymmetry ratio a splits twice the base height between the top and bottom boxes.
        // With frame height 1000, base ratio 0.2 and a = 0.9, the bottom boxes (heightR) are 180
        // high and the top boxes (heightL) are 220; a = 1 makes them equal.
        float heightR = mFrameHeight * heightRatio * heightAlphaRatio;
        float heightL = mFrameHeight * heightRatio * (2 - heightAlphaRatio);

        float marginXRatio = jnioxtags.searchAreaMarginX(tagImg5Mpx, tagSquareMode, tagLandscapeMode, tagMode16over9);
        float marginYRatio = jnioxtags.searchAreaMarginY(tagImg5Mpx, tagSquareMode, tagLandscapeMode, tagMode16over9);

        float marginX = mFrameWidth * marginXRatio;
        float marginY = mFrameHeight * marginYRatio;

        // Mirrors the margins so the right and bottom boxes end marginX and marginY from the far
        // edges: a frame width of 1000, width 200 and marginX 50 put the right boxes at x 750 to
        // 950.
        float marginXLR = mFrameWidth - marginX - width;
        float marginYLR = mFrameHeight - marginY - heightR;

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);

        // Stroke width scales with the larger dimension, for example 1920 x 0.003 = 5.76 px.
        float lineWidth = Math.max(mFrameWidth, mFrameHeight) * 0.003f;

        mPaint.setAntiAlias(true);
        if (brighterAreaMode) {
            mPaint.setColor(mColorIndigo);
            mPaint.setStrokeWidth(lineWidth);
        } else {
            mPaint.setColor(mColorIndigoBright);
            mPaint.setStrokeWidth(lineWidth);
        }

        // The four boxes, one per quadrant, share one Path that is never reset, so each drawPath
        // call also strokes again the outlines added before it.
        if (tagTargetDetection) {
            Path path = new Path();

            // The corner size is a twentieth of the frame height, for example 54 px for a 1080 px
            // frame.
            DrawRectanglesInCanvas(canvas, path, mPaint, mFrameHeight / 20.0f, marginX, marginY, width, heightL);

            DrawRectanglesInCanvas(canvas, path, mPaint, mFrameHeight / 20.0f, marginXLR, marginY, width, heightL);

            DrawRectanglesInCanvas(canvas, path, mPaint, mFrameHeight / 20.0f, marginX, marginYLR, width, heightR);

            DrawRectanglesInCanvas(canvas, path, mPaint, mFrameHeight / 20.0f, marginXLR, marginYLR, width, heightR);
        }
    }

    //--------------------------------------------------------------------------------------------------

    private void drawPhoto(Canvas canvas) {
        if (photoScan != null) {
            Paint paint = new Paint();

            int alpha = paint.getAlpha();
            // Draws the bitmap fully opaque.
            paint.setAlpha(255);
            canvas.drawBitmap(photoScan, 0, 0, paint);
            paint.setAlpha(alpha);
        }
    }

    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        // The ImageView content is drawn first, and the overlay is painted over it.
        super.onDraw(canvas);

        if (tagDisplayMode) {
            drawTagArea(canvas);
        } else {
            drawPhoto(canvas);
        }
    }

    //--------------------------------------------------------------------------------------------------
}

//--------------------------------------------------------------------------------------------------
