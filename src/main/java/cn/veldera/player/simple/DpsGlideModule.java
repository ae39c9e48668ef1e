package cn.veldera.player.simple;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * App-wide Glide module; its annotation makes Glide generate GlideRequests, GlideRequest and
 * GlideOptions for this package.
 */
@GlideModule
public class DpsGlideModule extends AppGlideModule {
}
