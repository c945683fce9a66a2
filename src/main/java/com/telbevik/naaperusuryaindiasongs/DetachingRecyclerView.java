/*
 * A RecyclerView that drops its adapter when it leaves the window, so the adapter and its views
 * are no longer held by a detached list.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The base detach runs first; passing true to swapAdapter also removes and recycles the
        // views currently shown.
        super.onDetachedFromWindow();

        // Set the adapter to null so it is released once the view is detached.

        swapAdapter(null, true);
    }
}
