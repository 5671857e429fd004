/*
 * Rotates between this switcher's child views every 4000 ms while it is attached to a window. Each
 * handled message calls showNext() and then posts the next message, so the loop runs by itself
 * until detach removes the pending message. Both the first post and every repost use message code
 * 0, which is what removeMessages clears.
 */
package com.soldaria.yogacom.pro.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ViewSwitcher;

public class BannerViewSwitcher extends ViewSwitcher {
    private Handler rotationHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            showNext();
            sendMessageDelayed(Message.obtain(rotationHandler, 0), 4000);
        }
    };

    public BannerViewSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerViewSwitcher(final Context context) {
        this(context, null);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        rotationHandler.sendEmptyMessageDelayed(0, 4000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        rotationHandler.removeMessages(0);
    }
}
