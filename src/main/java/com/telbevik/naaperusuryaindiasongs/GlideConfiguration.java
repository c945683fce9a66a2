/*
 * A Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding images.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
