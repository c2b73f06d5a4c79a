package com.bumptech.glide;

import android.content.Context;

import net.bridanor.bridanor.AppGlideRequests;
import net.bridanor.bridanor.GlideOkHttp;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's module (the processor is not part of
 * this build): Glide finds the app's GlideOkHttp module and AppGlideRequests through this class.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideOkHttp appGlideModule = new GlideOkHttp();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppGlideRequests::new;
    }
}
