package net.bridanor.bridanor;

import android.content.Context;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class GlideOkHttp extends AppGlideModule {
    // Routes Glide's URL loads through the app's shared HTTP client.
    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry registry) {
        // The superclass hook runs first, then the URL loader factory is added to the registry.
        super.registerComponents(context, glide, registry);
        final OkHttpClient client = BridaNor.getSecondaryClient();
        // The factory wraps the client from BridaNor.getSecondaryClient(), so image requests reuse
        // that client instead of building their own.
        com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory factory = new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(client);
        registry.replace(GlideUrl.class, InputStream.class, factory);
    }

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        super.applyOptions(context, builder);
    }

}
