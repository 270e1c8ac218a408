/*
 * Adapts EPGView to the catch-up screen, which has a listener interface of its own.
 * setEPGClickListener wraps that listener in an EPGView.EPGClickListener that forwards each call,
 * turning the parent's long click into onFavoriteClicked for the row's channel. The index set
 * through setCurrentPlayingEventIndex, together with the parent's playing channel, decides which
 * cell isPlayingTopic marks. A move off the top or left edge of the grid calls onLostFocus and
 * still lets the key's usual focus handling go on.
 */
package com.velnotix.systems.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;

/**
 * The catch-up guide: the grid over past programmes, marking the one that is playing. A long
 * click toggles the channel's favourite, as this screen has no context menu.
 */
public class CatchUpEPGView extends EPGView {

    public interface EPGClickListener {
        void onFavoriteClicked(int position, ChannelItem channelItem);

        void onLostFocus();

        void onEventClicked(int position, int eventPosition, ItemTopic itemTopic);

        void onChannelClicked(int position, ChannelItem channelItem);

        void onSelectedChannelByNumber(int keyCode);

        void onResetButtonClicked();
    }

    /**
     * Kept only for onLostFocus; every other call goes through the wrapper the parent holds.
     */
    private EPGClickListener catchUpListener;
    /**
     * -1 marks no playing programme, so no topic index matches it.
     */
    private int currentPlayingEventIndex = -1;

    public CatchUpEPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEPGClickListener(final EPGClickListener listener) {
        catchUpListener = listener;
        super.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int position, ChannelItem channelItem) {
                listener.onChannelClicked(position, channelItem);
            }

            @Override
            public void onFavoriteClicked(int position, ChannelItem channelItem) {
                listener.onFavoriteClicked(position, channelItem);
            }

            @Override
            public void onLongClicked(int position, ItemTopic itemTopic) {
                // The topic is dropped; position comes from the parent's selected row, which is an
                // index into channels.
                listener.onFavoriteClicked(position, channels.get(position));
            }

            @Override
            public void onEventClicked(int position, int eventPosition, ItemTopic itemTopic) {
                listener.onEventClicked(position, eventPosition, itemTopic);
            }

            @Override
            public void onSelectedChannelByNumber(int keyCode) {
                listener.onSelectedChannelByNumber(keyCode);
            }

            @Override
            public void onResetButtonClicked() {
                listener.onResetButtonClicked();
            }
        });
    }

    public int getCurrentPlayingEventIndex() {
        return currentPlayingEventIndex;
    }

    public void setCurrentPlayingEventIndex(int index) {
        currentPlayingEventIndex = index;
        // Redraws at once, so the marked cell follows playback.
        invalidate();
    }

    @Override
    protected boolean onLeaveGrid() {
        if (catchUpListener != null) {
            catchUpListener.onLostFocus();
        }
        // false lets the key go on to the usual focus search once the listener has run.
        return false;
    }

    @Override
    protected boolean isPlayingTopic(int row, int topic) {
        // The index is matched only on the playing row, so the same index in other rows stays
        // unmarked.
        return topic == currentPlayingEventIndex && isPlayingRow(row);
    }
}
