package com.drabefen.fmctv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drabefen.fmctv.R;

/**
 * Custom View to display pen color.
 */

public class PenColorView extends View {

    private boolean selected = false; // is selected

    /**
     * Starts as Color.RED, not the penRed resource, until setPenColorByPosition is called.
     */
    private int color = Color.RED;

    private int position = 0; // color position

    private Paint mCirclePaint = new Paint();

    public PenColorView(Context context) {
        this(context, null);
    }

    public PenColorView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reset circular color.
     */
    private int resolveColor() {
        // Positions 1 to 9 map to the palette. 0 and any other value, including negatives, fall
        // back to penRed.
        switch (position) {
            case 1:
                this.color = getResources().getColor(R.color.penOrange);
                break;
            case 2:
                this.color = getResources().getColor(R.color.penGreen);
                break;
            case 3:
                this.color = getResources().getColor(R.color.penBlue);
                break;
            case 4:
                this.color = getResources().getColor(R.color.penViolet);
                break;
            case 5:
                this.color = getResources().getColor(R.color.penBrown);
                break;
            case 6:
                this.color = getResources().getColor(R.color.penYellow);
                break;
            case 7:
                this.color = getResources().getColor(R.color.penGray);
                break;
            case 8:
                this.color = getResources().getColor(R.color.penWhite);
                break;
            case 9:
                this.color = getResources().getColor(R.color.penBlack);
                break;
            case 0:
            default:
                this.color = getResources().getColor(R.color.penRed);
                break;
        }
        // The result is also kept in color for getCircularColor.
        return this.color;
    }

    /**
     * Get circular color.
     *
     * @return The circular color.
     */
    public int getCircularColor() {
        return color;
    }

    /**
     * Get color position.
     *
     * @return The color position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius of the circle.
        int radius = getWidth() / 2;
        // The center coordinates of the view.
        int centerX, centerY;
        // The radius comes from the width only. If the height is smaller than the width, the
        // circle is clipped top and bottom.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        mCirclePaint.setAntiAlias(true);
        if (selected) {
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setStrokeWidth(2.0F);
            mCirclePaint.setColor(Color.WHITE);
            // radius - 1 keeps the 2px stroke, which is centred on the path, inside the bounds.
            // Example: 40px wide gives radius 20, so the ring spans 18 to 20.
            canvas.drawCircle(centerX, centerY, radius - 1, mCirclePaint);// The
            // white stroke.
        }

        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(color);
        // radius - 6 leaves a gap inside the ring. Example: 40px wide gives a fill radius of 14,
        // leaving a gap from 14 to 18.
        canvas.drawCircle(centerX, centerY, radius - 6, mCirclePaint);
    }

    /**
     * Set pen color.
     *
     * @param colorPosition Color position.
     */
    public void setPenColorByPosition(int colorPosition) {
        position = colorPosition;
        // Updates the colour and requests a redraw.
        resolveColor();
        invalidate();
    }

    /**
     * Set whether view is selected.
     *
     * @param isSelected Whether view and its descendants is selected.
     */
    public void setSelect(boolean isSelected) {
        // An unchanged value returns early without a redraw.
        if (selected == isSelected) {
            return;
        }

        selected = isSelected;
        invalidate();
    }
}
