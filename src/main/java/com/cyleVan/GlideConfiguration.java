package com.cyleVan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Prefers full 32-bit ARGB_8888 decoding over smaller bitmap formats.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
