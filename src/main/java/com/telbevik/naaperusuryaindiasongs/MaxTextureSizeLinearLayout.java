/*
 * A LinearLayout that draws once to record the hardware canvas's maximum bitmap size in
 * MaxTextureSize, then turns its own drawing off.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Layouts skip onDraw by default; this lets the first draw take the measurement.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A software canvas, or a platform older than API 14, leaves MaxTextureSize unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
        {
            MaxTextureSize.width = canvas.getMaximumBitmapWidth();
            MaxTextureSize.height = canvas.getMaximumBitmapHeight();
        }

        // Drawing is turned off after the first pass, whether or not a size was read.
        setWillNotDraw(true);
    }
}
