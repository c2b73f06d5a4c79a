/*
 * Subclass of Glide's RequestBuilder that adds nothing of its own; its package-private constructor
 * only passes the Glide instance, request manager, result class and context to the superclass.
 */
package net.bridanor.bridanor;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The request builder AppGlideRequests hands out (Glide's generated GlideRequest).
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
