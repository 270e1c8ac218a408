/*
 * Drives EPGView and its DarkEPGView and CatchUpEPGView variants at 1280x720, fed with three
 * channels of generated programmes. Tests send key and touch events through key and tap, and
 * Recorder appends every listener callback as a string to calls. assertCalls compares that
 * sequence and clears it. grid sets the data, size and layout before any event. rowY and getXFrom
 * turn a row or an instant into pixels, so taps and pixel checks follow the dimension resources.
 */
package com.velnotix.systems.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.velnotix.systems.R;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EPGViewTest {
    private static final long MIN = 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    /**
     * With start 30 minutes ago, the live grid's now mark sits at start+30 minutes.
     */
    private final long start = System.currentTimeMillis() - 30 * MIN;
    /**
     * Filled in call order by Recorder, emptied by assertCalls.
     */
    private final List<String> calls = new ArrayList<>();

    // From base, channel 0 and 2 change programme every hour, channel 1 at +20, +40 and +70 minutes
    // (every unit of minutes stretched by scale).
    private ArrayChannelItem data(long base, int scale) {
        ArrayChannelItem data = new ArrayChannelItem();
        // Each row lists boundaries, and n boundaries give n-1 programmes: channel 1's five give
        // 1/0 to 1/3, with 1/2 from +40 to +70.
        long[][] starts = {{0, 60, 120, 180}, {0, 20, 40, 70, 180}, {0, 60, 120, 180}};
        for (int c = 0; c < starts.length; c++) {
            ChannelItem channel = new ChannelItem();
            channel.m_sTvNum = String.valueOf(c + 1);
            channel.m_sTvName = "Channel " + (c + 1);
            for (int i = 0; i + 1 < starts[c].length; i++) {
                ItemTopic topic = new ItemTopic();
                // Titles read channel/index, such as "1/2", which is what the recorder prints.
                topic.m_sTitle = c + "/" + i;
                // With scale 2 and base start-330, channel 0's boundaries fall at start-330, -90,
                // +150 and +390 minutes. So 0/1 runs from 4 hours to 2 hours before now.
                topic.m_dateTopicStart = new Date(base + starts[c][i] * scale * MIN);
                topic.m_dateTopicEnd = new Date(base + starts[c][i + 1] * scale * MIN);
                channel.m_arrItemTopic.add(topic);
            }
            data.add(channel);
        }
        return data;
    }

    private <T extends EPGView> T grid(T view, boolean live) {
        if (live) {
            // Only the live grid gets bounds; the catch-up grid takes its axis from the data.
            view.setBackForwardMills(start, start + 180 * MIN);
        }
        view.setEPGData(live ? data(start, 1) : data(start - 330 * MIN, 2));
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at a fixed size gives every test the same geometry before the
        // redraw.
        view.layout(0, 0, 1280, 720);
        view.recalculateAndRedraw(true);
        return view;
    }

    private boolean key(View view, int keyCode) {
        // Only the down event's result is returned, since that tells whether the view kept the
        // key. The up event completes the press.
        boolean handled = view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return handled;
    }

    private void tap(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one point and start time, 50 ms apart, forming a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private int rowY(int row) {
        int dp = res.getDimensionPixelSize(R.dimen.epg_row_height);
        // The time bar, then row times a row plus gap, then half a row gives the row's centre; row
        // 1 is timebar + rowHeight + gap + rowHeight/2.
        return res.getDimensionPixelSize(R.dimen.epg_timebar_height)
                + row * (dp + res.getDimensionPixelSize(R.dimen.epg_gap)) + dp / 2;
    }

    private void assertCalls(String... expected) {
        // Called with no arguments, it asserts that no callback happened.
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void keysMoveTheSelectionAndHandOnTheRest() {
        EPGView view = grid(new EPGView(context, null), true);
        view.setEPGClickListener(new Recorder());

        view.setCurrentChannel(0); // the programme on now
        key(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(view, KeyEvent.KEYCODE_DPAD_DOWN); // keeps the time: 0/1 starts at +60, so 1/2 (+40..+70)
        // Lands on 2/0 (+0..+60), which holds +40, the start of 1/2.
        key(view, KeyEvent.KEYCODE_DPAD_DOWN);
        key(view, KeyEvent.KEYCODE_DPAD_CENTER);
        // With a programme selected, centre reports the channel by position and number: position 2
        // is channel "3".
        assertCalls("event 0 0 0/0", "event 0 1 0/1", "event 1 2 1/2", "event 2 0 2/0", "channel 2 3");
        assertEquals(2, view.getSelectedChannelIndex());
        assertEquals(0, view.getSelectedTopicIndex());

        long t = SystemClock.uptimeMillis();
        view.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // A long press reports one onLongClicked, and neither the repeat nor the up event adds an
        // event or channel callback.
        view.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        view.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertCalls("long 2 2/0");

        key(view, KeyEvent.KEYCODE_7);
        key(view, KeyEvent.KEYCODE_DEL);
        key(view, KeyEvent.KEYCODE_CHANNEL_UP);
        // DEL and CHANNEL_UP reach the listener as FORWARD_DEL and DPAD_UP.
        assertCalls("number " + KeyEvent.KEYCODE_7, "number " + KeyEvent.KEYCODE_FORWARD_DEL,
                "number " + KeyEvent.KEYCODE_DPAD_UP);

        // Edges: the last row keeps the focus, the first row and first programme let it go.
        assertTrue(key(view, KeyEvent.KEYCODE_DPAD_DOWN));
        // LEFT from the first programme, 2/0, returns false.
        assertFalse(key(view, KeyEvent.KEYCODE_DPAD_LEFT));
        view.setCurrentChannel(0);
        // setCurrentChannel reports its own event, so calls is cleared before checking UP.
        calls.clear();
        assertFalse(key(view, KeyEvent.KEYCODE_DPAD_UP));
        assertCalls();

        view.clearSelection();
        key(view, KeyEvent.KEYCODE_DPAD_CENTER); // with nothing selected the first press only selects
        assertCalls("event 0 0 0/0");
    }

    @Test
    public void timeAxisPlacesCellsTapsAndTheNowMark() {
        EPGView view = grid(new EPGView(context, null), true);
        view.setEPGClickListener(new Recorder());
        int channelWidth = res.getDimensionPixelSize(R.dimen.epg_channel_width);
        float hour = res.getDimension(R.dimen.epg_hour_width);
        // The axis starts at start, right where the channel column ends.
        assertEquals(channelWidth, view.getXFrom(start));
        // 90 minutes is 1.5 hours, so the x offset is round(1.5 × hour width) past the column.
        assertEquals(channelWidth + Math.round(1.5f * hour), view.getXFrom(start + 90 * MIN));

        // The time axis starts at the bound: +50 min on row 1 is programme 1/2 (+40..+70).
        tap(view, view.getXFrom(start + 50 * MIN), rowY(1));
        // A second tap on the selected cell opens its channel ("channel 1 2") instead of reporting
        // the event again.
        tap(view, view.getXFrom(start + 50 * MIN), rowY(1));
        // Near the right edge of the channel column, a tap toggles that row's favourite.
        tap(view, channelWidth - 5, rowY(0));
        // Further left in the column, one tap selects the row's programme 2/0 and opens channel
        // "3".
        tap(view, 10, rowY(2));
        // A tap above the first row reports the reset.
        tap(view, 10, 10);
        assertCalls("event 1 2 1/2", "channel 1 2", "favorite 0", "event 2 0 2/0", "channel 2 3", "reset");

        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        view.setCurrentChannel(1);
        key(view, KeyEvent.KEYCODE_DPAD_RIGHT); // 1/1 (+20..+40), drawn as selected
        view.draw(new Canvas(bitmap));
        // The right edge of 1/1's cell, less the gap. The sample is 2 px inside it and 20 px below
        // the row centre.
        int right = view.getXFrom(start + 40 * MIN) - res.getDimensionPixelSize(R.dimen.epg_gap);
        // The view has no focus here, so the selected cell uses the unfocused selected colour.
        assertEquals(res.getColor(R.color.epg_cell_selected_unfocused), bitmap.getPixel(right - 2, rowY(1) + 20));
        // The now mark at start+30 minutes is drawn across row 2.
        assertEquals(res.getColor(R.color.epg_now_line), bitmap.getPixel(view.getXFrom(start + 30 * MIN), rowY(2)));
    }

    @Test
    public void darkAndCatchUpGridsHandOverTheFocusAndFavourites() {
        DarkEPGView dark = grid(new DarkEPGView(context, null), true);
        dark.setEPGClickListener(new Recorder());
        dark.setCurrentChannel(0);
        // Unlike EPGView, the dark grid keeps UP on the first row and reports onLostFocus.
        assertTrue(key(dark, KeyEvent.KEYCODE_DPAD_UP));
        assertCalls("event 0 0 0/0", "lost");

        // Without bounds the catch-up axis spans the past six hours of data, scrolled to now, so
        // its left edge is about 3.3 hours ago: in programme 0/1 (4 to 2 hours ago).
        CatchUpEPGView catchUp = grid(new CatchUpEPGView(context, null), false);
        // The cast picks the catch-up listener type for setEPGClickListener.
        catchUp.setEPGClickListener((CatchUpEPGView.EPGClickListener) new Recorder());
        tap(catchUp, res.getDimensionPixelSize(R.dimen.epg_channel_width) + 2, rowY(0));

        long t = SystemClock.uptimeMillis();
        catchUp.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        catchUp.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        // In the catch-up grid, a long press reports the row's favourite, not onLongClicked.
        catchUp.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        catchUp.setCurrentChannel(2);
        assertTrue(key(catchUp, KeyEvent.KEYCODE_DPAD_LEFT));
        // The first LEFT moves from 2/1 to 2/0. The second, from the first programme, returns
        // false after reporting lost focus.
        assertFalse(key(catchUp, KeyEvent.KEYCODE_DPAD_LEFT));
        assertCalls("event 0 1 0/1", "favorite 0", "event 2 1 2/1", "event 2 0 2/0", "lost");
    }

    /**
     * One recorder implements both listener interfaces, so the same strings come from all three
     * grids.
     */
    private class Recorder implements DarkEPGView.EPGClickListener, CatchUpEPGView.EPGClickListener {
        @Override
        public void onChannelClicked(int position, ChannelItem channelItem) {
            calls.add("channel " + position + " " + channelItem.m_sTvNum);
        }

        @Override
        public void onFavoriteClicked(int position, ChannelItem channelItem) {
            // "?" is appended when the channel passed is not the one numbered position+1, so a
            // wrong row shows in the sequence.
            calls.add("favorite " + position + (channelItem.m_sTvNum.equals(String.valueOf(position + 1)) ? "" : "?"));
        }

        @Override
        public void onLongClicked(int position, ItemTopic itemTopic) {
            calls.add("long " + position + " " + itemTopic.m_sTitle);
        }

        @Override
        public void onEventClicked(int position, int eventPosition, ItemTopic itemTopic) {
            calls.add("event " + position + " " + eventPosition + " " + itemTopic.m_sTitle);
        }

        @Override
        public void onSelectedChannelByNumber(int keyCode) {
            calls.add("number " + keyCode);
        }

        @Override
        public void onResetButtonClicked() {
            calls.add("reset");
        }

        @Override
        public void onLostFocus() {
            calls.add("lost");
        }
    }
}
