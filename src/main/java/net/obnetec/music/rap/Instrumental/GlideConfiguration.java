package net.obnetec.music.rap.Instrumental;

import com.bumptech.glide.f_2;

/**
 * 始终使用ARGB_8888解码位图.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
