package com.cyleVan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Prefers full 32-bit ARGB_8888 decoding over smaller bitmap formats.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
        // Glide's own model loaders serve every image; nothing is added or replaced.
    }
}
