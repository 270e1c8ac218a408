package com.velnotix.systems.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The guide of the dark player: the grid shown over the video, handing the focus back to the
 * category tabs when a move leaves it.
 */
public class DarkEPGView extends EPGView {

    /**
     * Extends the base listener, so one object serves both. onLostFocus is the only addition.
     */
    public interface EPGClickListener extends EPGView.EPGClickListener {
        void onLostFocus();
    }

    private EPGClickListener darkListener;

    public DarkEPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overloads the base setter rather than overriding it. Setting a plain EPGView listener
     * through the base setter leaves darkListener as it was.
     */
    public void setEPGClickListener(EPGClickListener listener) {
        darkListener = listener;
        super.setEPGClickListener(listener);
    }

    public void setTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected boolean onLeaveGrid() {
        // With no dark listener the key is not consumed, and focus moves the usual way.
        if (darkListener == null) {
            return false;
        }
        darkListener.onLostFocus();
        // true consumes the key, so the focus moves only as the listener decides.
        return true;
    }
}
