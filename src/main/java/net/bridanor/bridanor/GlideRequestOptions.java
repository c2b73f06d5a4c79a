package net.bridanor.bridanor;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options AppGlideRequests stores (Glide's generated GlideOptions).
 */
public class GlideRequestOptions extends RequestOptions {
}
