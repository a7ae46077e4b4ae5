/*
 * Stand-in for com.qq.e.ads.nativ.NativeExpressADView of the Tencent ad SDK, which no registry
 * serves: the view an ad is drawn in. The stand-in never delivers one (see NativeExpressAD).
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends FrameLayout {
    private final AdData data;

    public NativeExpressADView(Context context, AdData data) {
        super(context);
        this.data = data;
    }

    public void render() {
    }

    public void destroy() {
        removeAllViews();
    }

    public AdData getBoundData() {
        return data;
    }
}
