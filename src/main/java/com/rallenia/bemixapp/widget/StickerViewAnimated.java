/*
 * Holds the decoded frame bitmaps of one sticker and draws the current one through mMatrix.
 * mMatrix maps bitmap coordinates to view coordinates and carries all moving, scaling and
 * rotating. The matrix is set on the first draw or touch after the view has a width, and the hit
 * tests map through it. A touch on the body drags the sticker; in edit mode a touch on a corner
 * handle deletes it, raises it or starts scale-rotate, reported through OperationListener. Frame
 * changes come from outside through changeCurrentStickerImg or setStickerImg.
 */
package com.rallenia.bemixapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One animated sticker over the video: a list of frame images shown one at a time. The sticker
 * is moved by dragging it. In edit mode a frame is drawn around it with three handles: delete
 * (top left), bring to top (top right) and scale/rotate (bottom right). Touches outside the
 * sticker are not taken, so they reach the stickers and the layout below.
 */
public class StickerViewAnimated extends View {

    /**
     * Callbacks for the handle taps and for a first touch on the sticker outside edit mode; the
     * view itself does not remove, reorder or switch edit mode.
     */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerViewAnimated stickerView);

        void onTop(StickerViewAnimated stickerView);
    }

    /**
     * The gesture in progress, set on ACTION_DOWN and cleared on release or cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE_ROTATE = 2;

    private final ArrayList<Bitmap> mFrames = new ArrayList<>();
    private int mCurrentFrame = 0;
    private final Matrix mMatrix = new Matrix();
    /**
     * False until placeIfNeeded has sized and centred the sticker; setImagePathList resets it.
     */
    private boolean isPlaced = false;
    private boolean isInEdit = false;
    private OperationListener operationListener;

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp in pixels; it also sets the line widths (a sixth of it) and the touch area of the
     * handles (one and a half times it).
     */
    private final float mHandleRadius;

    private int mMode = MODE_NONE;
    private float mLastX, mLastY;
    private float mLastDistance, mLastAngle;

    public StickerViewAnimated(Context context) {
        this(context, null);
    }

    public StickerViewAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(mHandleRadius / 6);
        mHandlePaint.setStrokeWidth(mHandleRadius / 6);
    }

    /**
     * A path given more than once (an emoji repeats one image) is decoded once.
     */
    public void setImagePathList(ArrayList<String> imagePathList) {
        mFrames.clear();
        HashMap<String, Bitmap> decoded = new HashMap<>();
        for (String path : imagePathList) {
            if (!decoded.containsKey(path)) {
                // The decodeFile result is cached even when null, so a failing path is tried once
                // and its entries are dropped, leaving fewer frames than paths.
                decoded.put(path, BitmapFactory.decodeFile(path));
            }
            Bitmap frame = decoded.get(path);
            if (frame != null) {
                mFrames.add(frame);
            }
        }
        // Back to the first frame and to a fresh placement, so the next draw or touch sizes the
        // new sticker again.
        mCurrentFrame = 0;
        isPlaced = false;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean isInEdit) {
        this.isInEdit = isInEdit;
        invalidate();
    }

    public void changeCurrentStickerImg() {
        if (mFrames.size() > 0) {
            // Wraps around: with three frames, frame 2 goes to 0.
            mCurrentFrame = (mCurrentFrame + 1) % mFrames.size();
            invalidate();
        }
    }

    public void setStickerImg(int index) {
        if (mFrames.size() > 0) {
            // The index is taken modulo the frame count: 7 with three frames shows frame 1.
            mCurrentFrame = index % mFrames.size();
            invalidate();
        }
    }

    private Bitmap currentFrame() {
        return mFrames.isEmpty() ? null : mFrames.get(mCurrentFrame);
    }

    /**
     * The first frame sets the size: a third of the view's width, in the middle.
     */
    private void placeIfNeeded() {
        Bitmap frame = currentFrame();
        // Waits for a frame and a laid-out width; until then mMatrix is left unchanged.
        if (isPlaced || frame == null || getWidth() == 0) {
            return;
        }
        // A 900-wide view and a 300-wide frame give scale 1 and a left offset of (900 − 300) / 2 =
        // 300; the vertical offset centres the scaled height the same way.
        float scale = getWidth() / 3f / frame.getWidth();
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2f, (getHeight() - frame.getHeight() * scale) / 2f);
        isPlaced = true;
    }

    /**
     * The four corners on screen: left-top, right-top, right-bottom, left-bottom.
     */
    private float[] corners() {
        // Assumes a current frame; both callers check for one first.
        Bitmap frame = currentFrame();
        float[] points = {0, 0, frame.getWidth(), 0, frame.getWidth(), frame.getHeight(), 0, frame.getHeight()};
        mMatrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        placeIfNeeded();
        Bitmap frame = currentFrame();
        if (frame == null) {
            return;
        }
        canvas.drawBitmap(frame, mMatrix, mBitmapPaint);
        if (isInEdit) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                // The modulo joins the last corner back to the first, closing the outline.
                int next = (i + 1) % 4;
                canvas.drawLine(c[i * 2], c[i * 2 + 1], c[next * 2], c[next * 2 + 1], mFramePaint);
            }
            // Corner pairs in c are 0–1 top-left (delete), 2–3 top-right (to top) and 4–5
            // bottom-right (scale/rotate), the same order onTouchEvent tests.
            drawHandle(canvas, c[0], c[1], Color.RED);
            drawHandle(canvas, c[2], c[3], Color.rgb(0, 150, 0));
            drawHandle(canvas, c[4], c[5], Color.BLUE);
        }
    }

    private void drawHandle(Canvas canvas, float x, float y, int color) {
        // The paint is shared, so fill and stroke are reset on each call: a coloured disc, then a
        // white ring.
        mHandlePaint.setStyle(Paint.Style.FILL);
        mHandlePaint.setColor(color);
        canvas.drawCircle(x, y, mHandleRadius, mHandlePaint);
        mHandlePaint.setColor(Color.WHITE);
        mHandlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, mHandleRadius, mHandlePaint);
    }

    private boolean isOnHandle(float[] c, int corner, float x, float y) {
        return Math.hypot(x - c[corner * 2], y - c[corner * 2 + 1]) <= mHandleRadius * 1.5f;
    }

    private boolean isOnSticker(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix scaled to zero has no inverse, and such a sticker counts as not hit.
        if (!mMatrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        // Mapping the touch back into bitmap coordinates makes the bounds test follow rotation,
        // unlike a screen bounding box.
        inverse.mapPoints(point);
        Bitmap frame = currentFrame();
        return point[0] >= 0 && point[1] >= 0 && point[0] <= frame.getWidth() && point[1] <= frame.getHeight();
    }

    private float[] centre() {
        Bitmap frame = currentFrame();
        // The bitmap's middle on screen; scaling and rotation pivot here so the sticker turns in
        // place.
        float[] point = {frame.getWidth() / 2f, frame.getHeight() / 2f};
        mMatrix.mapPoints(point);
        return point;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        placeIfNeeded();
        if (currentFrame() == null) {
            // With no frames no touch is taken, so it reaches the views below.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // Handles are checked before the body, so a handle overlapping the sticker wins;
                // delete and to-top consume the touch without starting a gesture.
                if (isInEdit && isOnHandle(c, 0, x, y)) {
                    if (operationListener != null) {
                        operationListener.onDeleteClick();
                    }
                    return true;
                }
                if (isInEdit && isOnHandle(c, 1, x, y)) {
                    if (operationListener != null) {
                        operationListener.onTop(this);
                    }
                    return true;
                }
                if (isInEdit && isOnHandle(c, 2, x, y)) {
                    float[] centre = centre();
                    mMode = MODE_SCALE_ROTATE;
                    // The distance and angle from the centre at the press are the baseline for the
                    // moves that follow.
                    mLastDistance = (float) Math.hypot(x - centre[0], y - centre[1]);
                    mLastAngle = (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
                    return true;
                }
                if (!isOnSticker(x, y)) {
                    // Returning false on ACTION_DOWN gives up the whole gesture, so it goes to the
                    // stickers and layout below.
                    return false;
                }
                if (!isInEdit && operationListener != null) {
                    // The first touch on a sticker that is not in edit mode asks the listener to
                    // edit it, and the drag still starts.
                    operationListener.onEdit(this);
                }
                mMode = MODE_DRAG;
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    // Moves by the change since the last event, so the sticker keeps its offset
                    // from the finger.
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                } else if (mMode == MODE_SCALE_ROTATE) {
                    float[] centre = centre();
                    float distance = (float) Math.hypot(x - centre[0], y - centre[1]);
                    float angle = (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
                    // The sticker keeps at least twice the handle's size.
                    if (mLastDistance > 0 && distance > mHandleRadius * 2) {
                        // A ratio of distances: the handle pulled from 100 px to 150 px from the
                        // centre scales by 1.5. A rejected move leaves mLastDistance as it was, so
                        // the next accepted one scales from the last accepted distance.
                        float scale = distance / mLastDistance;
                        mMatrix.postScale(scale, scale, centre[0], centre[1]);
                        mLastDistance = distance;
                    }
                    // Rotates by the change in angle; crossing the ±180° line, as from 179° to
                    // −179°, gives −358°, the same turn as +2°.
                    mMatrix.postRotate(angle - mLastAngle, centre[0], centre[1]);
                    mLastAngle = angle;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                return true;
            default:
                // Other actions, such as a second finger, are consumed only while a gesture is
                // running.
                return mMode != MODE_NONE;
        }
    }
}
