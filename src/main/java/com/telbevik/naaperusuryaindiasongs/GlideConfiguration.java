package com.telbevik.naaperusuryaindiasongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Decodes images at four bytes per pixel, keeping alpha and full colour depth.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
