/* Stand-in for the Twilio Video SDK (see Video): how a video view fits frames. */
package com.twilio.video;

public enum VideoScaleType { ASPECT_FIT, ASPECT_FILL, ASPECT_BALANCED }
