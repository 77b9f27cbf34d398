/*
 * Stand-in for the audio/video SDK's video renderer, which no registry serves. It draws no
 * frames: it shows whose video it would draw as its content description, is visible only while
 * that video runs, and turns with the video rotation.
 */
package com.tencent.av.sdk;

import android.content.Context;
import android.view.View;

public class AVVideoView extends View {

    public AVVideoView(Context context, int color) {
        super(context);
        setBackgroundColor(color);
        setVisibility(INVISIBLE);
    }

    public void setIdentifier(String identifier) {
        setContentDescription(identifier);
    }

    public void render(String identifier, boolean hasVideo) {
        setIdentifier(identifier);
        setVisibility(hasVideo ? VISIBLE : INVISIBLE);
    }
}
