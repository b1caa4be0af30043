/*
 * A Glide module that sets the preferred bitmap decode format and registers no extra components.
 */
package com.mivorio.dev396765.app392115;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full colour depth but uses more memory per pixel than RGB_565.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
