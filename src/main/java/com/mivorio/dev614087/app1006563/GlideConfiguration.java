package com.mivorio.dev614087.app1006563;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB bitmaps, four bytes per pixel, over lower-memory formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
