package net.bridanor.bridanor;

import android.content.Context;

import java.io.InputStream;

public class GlideOkHttp extends g2.a_2 {
    // Routes Glide's URL loads through the app's shared HTTP client.
    @Override
    public void a(Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry registry) {
        // The superclass hook runs first, then the URL loader factory is added to the registry.
        super.a(context, glide, registry);
        final gd.w_2 client = BridaNor.getSecondaryClient();
        // The factory wraps the client from BridaNor.getSecondaryClient(), so image requests reuse
        // that client instead of building their own.
        com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory factory = new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(client);
        glide.getRegistry().r(w1.g_2.class, InputStream.class, factory);
    }

    @Override
    public void b(Context context, com.bumptech.glide.GlideBuilder builder) {
        super.b(context, builder);
    }

}
