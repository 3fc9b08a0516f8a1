/*
 * Glide module that sets bitmap decoding to prefer ARGB_8888, trading memory for full colour and
 * alpha.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no custom loaders or decoders are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
