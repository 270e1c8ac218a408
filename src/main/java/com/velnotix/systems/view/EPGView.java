/*
 * Draws a scrollable programme grid and turns touches and remote keys into selection changes and
 * listener calls. Callers pass channels to setEPGData and a time window to setBackForwardMills;
 * updateBounds turns these into timeFrom and timeTo, which getXFrom and getTimeFrom map to pixels
 * at hourWidth per hour. The selection is a row and topic pair changed by select, move, tap and
 * setCurrentChannel; each change scrolls the cell into view, redraws and reports onEventClicked.
 * Subclasses choose what leaving the grid does and which cell counts as playing. Logos and
 * favourites come from AppConstants, and a self-reposting runnable redraws once a minute while the
 * view is attached.
 */
package com.velnotix.systems.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.velnotix.systems.R;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The programme guide: a column of channels (number, logo, name, favourite mark) beside their
 * programmes laid on a time axis, with a time bar on top and a mark at the current time.
 */
public class EPGView extends View {

    public interface EPGClickListener {
        /**
         * Comes from a centre-key release, a tap on the channel column or a second tap on the
         * selected programme.
         */
        void onChannelClicked(int position, ChannelItem channelItem);

        /**
         * Comes from a tap on the star column; the view only redraws and leaves the favourite list
         * to the listener.
         */
        void onFavoriteClicked(int position, ChannelItem channelItem);

        /**
         * Comes from a long touch on a programme or a held centre key, and only while a programme
         * is selected.
         */
        void onLongClicked(int position, ItemTopic itemTopic);

        // The selected programme changed (D-pad, touch or setCurrentChannel).
        void onEventClicked(int position, int eventPosition, ItemTopic itemTopic);

        // Digit, FORWARD_DEL and DPAD_UP/DOWN key codes for the screen's channel-number zapping.
        void onSelectedChannelByNumber(int keyCode);

        /**
         * Comes from a tap in the top-left corner, above the channel column.
         */
        void onResetButtonClicked();
    }

    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Time-bar ticks fall on multiples of this, counted from the epoch.
     */
    private static final long HALF_HOUR = HOUR / 2;

    /**
     * setEPGData stores the caller's list without copying it, so later changes to that list show
     * after recalculateAndRedraw.
     */
    protected List<ChannelItem> channels = new ArrayList<>();
    protected EPGClickListener listener;
    private ChannelItem playingChannelItem;
    /**
     * -1 means no selection, and selectedTopic is then -1 as well; a selected row without
     * programmes also has selectedTopic -1.
     */
    private int selectedChannel = -1;
    private int selectedTopic = -1;
    /**
     * Both are zero until set, and updateBounds then falls back to the span of the data.
     */
    private long backMillis, forwardMillis;
    private long timeFrom, timeTo;
    /**
     * Scroll offsets in content pixels, kept in range by clampScroll.
     */
    private int scrollXPx, scrollYPx;
    /**
     * Set by recalculateAndRedraw(true) and consumed by the next applyScroll that has a width, so
     * a request made before layout waits for onSizeChanged.
     */
    private boolean scrollToNowPending;
    /**
     * Track one centre-key press across its repeats, so the press gives either a click or a long
     * click, never both.
     */
    private boolean centerDown, longPressed;

    private final int channelWidth, rowHeight, timebarHeight, gap, padding;
    private final int numberWidth, logoWidth, favoriteWidth, nowLineWidth;
    private final float hourWidth;
    private final Paint fill = new Paint();
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final GestureDetector gestures;
    /**
     * Redraws each minute so the now line and now colouring move; posted on attach and removed on
     * detach.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, 60 * 1000L);
        }
    };

    public EPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        channelWidth = dimen(R.dimen.epg_channel_width);
        rowHeight = dimen(R.dimen.epg_row_height);
        timebarHeight = dimen(R.dimen.epg_timebar_height);
        gap = dimen(R.dimen.epg_gap);
        padding = dimen(R.dimen.epg_padding);
        numberWidth = dimen(R.dimen.epg_number_width);
        logoWidth = dimen(R.dimen.epg_logo_width);
        favoriteWidth = dimen(R.dimen.epg_favorite_width);
        nowLineWidth = dimen(R.dimen.epg_now_line_width);
        // Kept as a float so a fractional hour width is not rounded before the time and x maps use
        // it.
        hourWidth = getResources().getDimension(R.dimen.epg_hour_width);
        text.setTextSize(getResources().getDimension(R.dimen.epg_text_size));
        smallText.setTextSize(getResources().getDimension(R.dimen.epg_small_text_size));
        setBackgroundColor(color(R.color.epg_background));
        setFocusable(true);
        // onDown returns true so the detector receives the rest of the gesture.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int row = rowAt((int) e.getY());
                if (row >= 0 && e.getX() >= channelWidth) {
                    // The programme under the finger is selected first, so the long click reports
                    // that programme.
                    select(row, topicAt(row, getTimeFrom((int) e.getX() + scrollXPx)));
                    longClick();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the finger's movement reversed, so adding them moves the content
                // with the finger.
                scrollXPx += (int) dx;
                scrollYPx += (int) dy;
                clampScroll();
                invalidate();
                return true;
            }
        });
        gestures.setOnDoubleTapListener(null); // every tap counts on its own
    }

    public void setEPGClickListener(EPGClickListener listener) {
        this.listener = listener;
    }

    public void setEPGData(List<ChannelItem> data) {
        // null becomes an empty list, and the selection is dropped because its indices may not fit
        // the new data; no redraw is requested here.
        channels = data == null ? new ArrayList<ChannelItem>() : data;
        selectedChannel = selectedTopic = -1;
        updateBounds();
    }

    // The time axis runs from back to forward (epoch milliseconds).
    public void setBackForwardMills(long back, long forward) {
        backMillis = back;
        forwardMillis = forward;
        updateBounds();
    }

    // Takes in changes of the data and bounds; true also scrolls the time axis back to now.
    public void recalculateAndRedraw(boolean scrollToNow) {
        // Bounds come first, because the clamp inside applyScroll depends on timeTo.
        updateBounds();
        // A selection outside new data is dropped: row 7 with 5 channels clears both indices, and
        // topic 4 in a row of 3 keeps the row but clears the topic.
        if (selectedChannel >= channels.size()) {
            selectedChannel = selectedTopic = -1;
        } else if (selectedChannel >= 0 && selectedTopic >= topicCount(selectedChannel)) {
            selectedTopic = -1;
        }
        if (scrollToNow) {
            scrollToNowPending = true;
        }
        applyScroll();
        invalidate();
    }

    public void clearSelection() {
        selectedChannel = selectedTopic = -1;
        invalidate();
    }

    public int getSelectedChannelIndex() {
        return selectedChannel;
    }

    public int getSelectedTopicIndex() {
        return selectedTopic;
    }

    // Selects the row (and its programme at the selected time, or now) and scrolls it into view.
    public void setCurrentChannel(int position) {
        // An out-of-range position is ignored and leaves the selection as it was.
        if (position >= 0 && position < channels.size()) {
            selectRow(position);
        }
    }

    public void setPlayingChannelItem(ChannelItem channelItem) {
        playingChannelItem = channelItem;
        invalidate();
    }

    public ChannelItem getPlayingChannelItem() {
        return playingChannelItem;
    }

    // What a screen does when a move leaves the grid; false lets the focus move on as usual.
    protected boolean onLeaveGrid() {
        return false;
    }

    protected boolean isPlayingTopic(int row, int topic) {
        return false;
    }

    protected boolean isPlayingRow(int row) {
        ChannelItem channel = channels.get(row);
        // Matches by reference first, then by stream id through IsSameWith, so a copy of the
        // playing channel still marks its row.
        return playingChannelItem != null && (channel == playingChannelItem || channel.IsSameWith(playingChannelItem));
    }

    // Layout: x of a time in the scrolled content, and back.
    int getXFrom(long time) {
        // Gives content x, before scrolling: at 300 px per hour, 90 minutes after timeFrom is
        // channelWidth + 450.
        return channelWidth + Math.round((time - timeFrom) * hourWidth / HOUR);
    }

    long getTimeFrom(int x) {
        // Inverse of getXFrom: channelWidth + 450 at 300 px per hour gives timeFrom + 5 400 000
        // ms; the cast truncates toward zero.
        return timeFrom + (long) ((x - channelWidth) * HOUR / hourWidth);
    }

    private int rowTop(int row) {
        // Content y of a row's top; rows are spaced rowHeight + gap below the fixed time bar.
        return timebarHeight + row * (rowHeight + gap);
    }

    private int rowAt(int y) {
        if (y < timebarHeight) {
            return -1;
        }
        // y is a screen coordinate, and scrollYPx turns it into a content one; a point in the gap
        // below a row counts as that row.
        int row = (y - timebarHeight + scrollYPx) / (rowHeight + gap);
        return row < channels.size() ? row : -1;
    }

    private long startOf(ItemTopic topic) {
        // Open ends stretch to the axis bounds, so a programme without times spans the whole axis.
        return topic.m_dateTopicStart == null ? timeFrom : topic.m_dateTopicStart.getTime();
    }

    private long endOf(ItemTopic topic) {
        return topic.m_dateTopicEnd == null ? timeTo : topic.m_dateTopicEnd.getTime();
    }

    private int topicCount(int row) {
        return channels.get(row).m_arrItemTopic.size();
    }

    // The programme on at the time, else the last one begun before it, else the first.
    private int topicAt(int row, long time) {
        List<ItemTopic> topics = channels.get(row).m_arrItemTopic;
        // With programmes 10–11, 11–12 and 13–14: 11:30 gives 1, 12:30 also gives 1 (the last one
        // started), 9:00 gives 0, and an empty row gives -1.
        int found = topics.isEmpty() ? -1 : 0;
        for (int i = 0; i < topics.size(); i++) {
            if (startOf(topics.get(i)) <= time) {
                found = i;
                if (time < endOf(topics.get(i))) {
                    break;
                }
            }
        }
        return found;
    }

    private void updateBounds() {
        timeFrom = backMillis;
        timeTo = forwardMillis;
        // A window set by the caller is used only when back is strictly before forward.
        if (timeTo > timeFrom) {
            return;
        }
        // Otherwise the axis runs from the earliest start to the latest end in the data.
        timeFrom = Long.MAX_VALUE;
        timeTo = Long.MIN_VALUE;
        for (ChannelItem channel : channels) {
            for (ItemTopic topic : channel.m_arrItemTopic) {
                if (topic.m_dateTopicStart != null) {
                    timeFrom = Math.min(timeFrom, topic.m_dateTopicStart.getTime());
                }
                if (topic.m_dateTopicEnd != null) {
                    timeTo = Math.max(timeTo, topic.m_dateTopicEnd.getTime());
                }
            }
        }
        // With no start anywhere, the axis begins now.
        if (timeFrom == Long.MAX_VALUE) {
            timeFrom = System.currentTimeMillis();
        }
        // An empty or inverted span becomes one hour, so the grid always has some width.
        if (timeTo <= timeFrom) {
            timeTo = timeFrom + HOUR;
        }
    }

    // Selection

    private int firstVisibleRow() {
        // The row at the top of the scrolled area, clamped so an empty list gives 0 and a scroll
        // past the end gives the last row.
        return Math.max(0, Math.min(channels.size() - 1, scrollYPx / (rowHeight + gap)));
    }

    private long referenceTime() {
        // The time at the left edge of the programme area.
        long left = getTimeFrom(channelWidth + scrollXPx);
        if (selectedChannel >= 0 && selectedTopic >= 0) {
            // Moving between rows keeps the column: the new row's programme is found at the old
            // selection's start, or at the left edge when that start is scrolled off.
            return Math.max(startOf(channels.get(selectedChannel).m_arrItemTopic.get(selectedTopic)), left);
        }
        long now = System.currentTimeMillis();
        // With nothing selected, the time is now: plain now before layout, otherwise kept between
        // the left edge and one millisecond before the right edge.
        return getWidth() <= channelWidth ? now : Math.max(left, Math.min(now, getTimeFrom(getWidth() + scrollXPx) - 1));
    }

    private void selectRow(int row) {
        select(row, topicAt(row, referenceTime()));
    }

    private void select(int row, int topic) {
        selectedChannel = row;
        selectedTopic = topic;
        // Scrolls before invalidate, so the redraw shows the cell in view; the listener hears of
        // every selection, including topic -1 with a null programme.
        applyScroll();
        invalidate();
        if (listener != null) {
            listener.onEventClicked(row, topic, topic < 0 ? null : channels.get(row).m_arrItemTopic.get(topic));
        }
    }

    private boolean move(int rows, int topics) {
        // With no channels the key goes unhandled.
        if (channels.isEmpty()) {
            return false;
        }
        // The first D-pad press only selects the top visible row, whatever its direction.
        if (selectedChannel < 0) {
            selectRow(firstVisibleRow());
            return true;
        }
        if (rows != 0) {
            int row = selectedChannel + rows;
            // Up from the first row or left from the first programme leaves the grid, and the
            // subclass decides whether the key is consumed.
            if (row < 0) {
                return onLeaveGrid();
            }
            // Down past the last row or right past the last programme is consumed and changes
            // nothing, so the focus stays in the grid.
            if (row < channels.size()) {
                selectRow(row);
            }
        } else {
            int topic = selectedTopic + topics;
            if (topic < 0) {
                return onLeaveGrid();
            }
            if (topic < topicCount(selectedChannel)) {
                select(selectedChannel, topic);
            }
        }
        return true;
    }

    private void channelClick() {
        if (listener != null && selectedChannel >= 0) {
            listener.onChannelClicked(selectedChannel, channels.get(selectedChannel));
        }
    }

    private void longClick() {
        if (listener != null && selectedChannel >= 0 && selectedTopic >= 0) {
            listener.onLongClicked(selectedChannel, channels.get(selectedChannel).m_arrItemTopic.get(selectedTopic));
        }
    }

    private void handOn(int keyCode) {
        if (listener != null) {
            listener.onSelectedChannelByNumber(keyCode);
        }
    }

    // Keys: the D-pad moves, centre plays (long press for the menu), numbers go to the screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Number keys are passed on whatever the selection, for the screen's zapping.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                handOn(keyCode);
                return true;
            // Both delete keys are reported as FORWARD_DEL, so the listener handles one code.
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                handOn(KeyEvent.KEYCODE_FORWARD_DEL);
                return true;
            // Channel keys reach the listener as D-pad codes and do not move the grid selection.
            case KeyEvent.KEYCODE_CHANNEL_UP:
                handOn(KeyEvent.KEYCODE_DPAD_UP);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                handOn(KeyEvent.KEYCODE_DPAD_DOWN);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                return move(-1, 0);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return move(1, 0);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return move(0, -1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return move(0, 1);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // The first down event starts a press; while the key is held, the repeat the
                // system marks as a long press gives one long click.
                if (event.getRepeatCount() == 0) {
                    centerDown = true;
                    longPressed = false;
                } else if (event.isLongPress() && centerDown && !longPressed) {
                    longPressed = true;
                    longClick();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // A press that became a long click ends here without a play.
            if (centerDown && !longPressed) {
                if (selectedChannel < 0) {
                    // With no selection, move(0, 0) selects the top visible row.
                    move(0, 0); // the first press only selects
                } else {
                    channelClick();
                }
            }
            centerDown = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the gesture detector first; the view's own handling runs only for events
        // the detector leaves unhandled.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    // A tap: the corner resets, the star toggles the favourite, the channel plays, a programme is
    // selected and played when tapped again.
    private void tap(int x, int y) {
        // The top-left corner above the channel column is the reset area.
        if (x < channelWidth && y < timebarHeight) {
            if (listener != null) {
                listener.onResetButtonClicked();
            }
            return;
        }
        int row = rowAt(y);
        if (row < 0) {
            return;
        }
        if (x >= channelWidth) {
            int topic = topicAt(row, getTimeFrom(x + scrollXPx));
            // A tap on the programme already selected plays the channel; a first tap only selects.
            if (row == selectedChannel && topic == selectedTopic) {
                channelClick();
            } else {
                select(row, topic);
            }
        } else if (x >= channelWidth - favoriteWidth) {
            if (listener != null) {
                listener.onFavoriteClicked(row, channels.get(row));
            }
            invalidate();
        } else {
            // Tapping another channel first selects its programme at the reference time, then
            // plays it.
            if (row != selectedChannel) {
                selectRow(row);
            }
            channelClick();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Gaining focus with nothing selected selects the top visible row, giving the D-pad a
        // starting point; the redraw also switches the selected cell between its focused and
        // unfocused colours.
        if (gainFocus && selectedChannel < 0 && !channels.isEmpty()) {
            selectRow(firstVisibleRow());
        }
        invalidate();
    }

    // Scrolling

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change can leave the scroll outside the new limits, and a pending scroll to now
        // waits for the first width.
        applyScroll();
    }

    private void applyScroll() {
        // Before layout nothing can be measured, so scrollToNowPending stays set for
        // onSizeChanged.
        if (getWidth() <= 0) {
            return;
        }
        if (scrollToNowPending) {
            scrollToNowPending = false;
            // Puts now a quarter of the way into the programme area: in a 1200 px view with 200 px
            // channels, now sits 250 px right of the channel column.
            scrollXPx = getXFrom(System.currentTimeMillis()) - channelWidth - (getWidth() - channelWidth) / 4;
            // Without a selection the grid also goes back to the first row.
            if (selectedChannel < 0) {
                scrollYPx = 0;
            }
        }
        if (selectedChannel >= 0) {
            int top = rowTop(selectedChannel);
            // Scrolls vertically by the least amount that shows the whole row below the time bar.
            if (top - timebarHeight < scrollYPx) {
                scrollYPx = top - timebarHeight;
            } else if (top + rowHeight > scrollYPx + getHeight()) {
                scrollYPx = top + rowHeight - getHeight();
            }
            if (selectedTopic >= 0) {
                ItemTopic topic = channels.get(selectedChannel).m_arrItemTopic.get(selectedTopic);
                int left = getXFrom(startOf(topic));
                int right = getXFrom(endOf(topic));
                // A programme starting left of the view is aligned to its start; one ending right
                // of the view is moved so its end shows, but never past its start, so a long
                // programme shows its beginning.
                if (left - channelWidth < scrollXPx) {
                    scrollXPx = left - channelWidth;
                } else if (right > scrollXPx + getWidth()) {
                    scrollXPx = Math.min(left - channelWidth, right - getWidth());
                }
            }
        }
        // Clamped last, so none of the steps above leaves the scroll past the content.
        clampScroll();
    }

    private void clampScroll() {
        // x runs from 0 to where timeTo meets the right edge, and y from 0 to where the last row's
        // gap meets the bottom; when the content is smaller than the view, the max with 0 pins the
        // scroll at 0.
        scrollXPx = Math.max(0, Math.min(scrollXPx, getXFrom(timeTo) - getWidth()));
        scrollYPx = Math.max(0, Math.min(scrollYPx, rowTop(channels.size()) - getHeight()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first tick comes one minute after attach, and clock reposts itself after that.
        postDelayed(clock, 60 * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching, so the runnable stops reposting.
        removeCallbacks(clock);
        super.onDetachedFromWindow();
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        long now = System.currentTimeMillis();
        // The visible time span, used to skip programmes and ticks that are off screen.
        long visibleFrom = getTimeFrom(channelWidth + scrollXPx);
        long visibleTo = getTimeFrom(width + scrollXPx);
        int first = firstVisibleRow();

        canvas.save();
        // Programmes are clipped to the area right of the channel column and below the time bar,
        // so cells that start off screen do not paint over them.
        canvas.clipRect(channelWidth, timebarHeight, width, height);
        // Rows are drawn until one starts below the bottom edge.
        for (int row = first; row < channels.size() && rowTop(row) - scrollYPx < height; row++) {
            drawTopics(canvas, row, rowTop(row) - scrollYPx, visibleFrom, visibleTo, now);
        }
        canvas.restore();

        canvas.save();
        canvas.clipRect(0, timebarHeight, channelWidth, height);
        for (int row = first; row < channels.size() && rowTop(row) - scrollYPx < height; row++) {
            drawChannel(canvas, row, rowTop(row) - scrollYPx);
        }
        canvas.restore();

        // The time bar is drawn after the rows, over anything scrolled up.
        drawTimebar(canvas, visibleFrom, visibleTo);

        int nowX = getXFrom(now) - scrollXPx;
        // The now line is drawn last, from the middle of the time bar down, and only while now
        // lies within the programme area.
        if (nowX >= channelWidth && nowX <= width) {
            fill.setColor(color(R.color.epg_now_line));
            canvas.drawRect(nowX - nowLineWidth / 2f, timebarHeight / 2f, nowX + nowLineWidth / 2f, height, fill);
        }
    }

    private void drawTopics(Canvas canvas, int row, int top, long visibleFrom, long visibleTo, long now) {
        List<ItemTopic> topics = channels.get(row).m_arrItemTopic;
        for (int i = 0; i < topics.size(); i++) {
            ItemTopic topic = topics.get(i);
            long start = startOf(topic);
            long end = endOf(topic);
            // Skips programmes wholly outside the visible span; an end equal to visibleFrom counts
            // as outside.
            if (end <= visibleFrom || start >= visibleTo) {
                continue;
            }
            int colorId = R.color.epg_cell_background;
            // Colour priority: selected, then playing (as the subclass decides), then on now, else
            // plain.
            if (row == selectedChannel && i == selectedTopic) {
                colorId = hasFocus() ? R.color.epg_cell_selected : R.color.epg_cell_selected_unfocused;
            } else if (isPlayingTopic(row, i)) {
                colorId = R.color.epg_cell_playing;
            } else if (start <= now && now < end) {
                colorId = R.color.epg_cell_now;
            }
            float left = getXFrom(start) - scrollXPx;
            // The gap is taken off the right edge, separating neighbouring cells.
            float right = getXFrom(end) - scrollXPx - gap;
            fill.setColor(color(colorId));
            canvas.drawRect(left, top, right, top + rowHeight, fill);
            // When a cell begins off screen, its text starts at the channel column's edge, so the
            // titles of running programmes stay readable.
            float textLeft = Math.max(left, channelWidth) + padding;
            drawText(canvas, text, topic.m_sTitle, textLeft, right - padding, top, R.color.epg_text);
        }
    }

    private void drawChannel(Canvas canvas, int row, int top) {
        ChannelItem channel = channels.get(row);
        fill.setColor(color(isPlayingRow(row) ? R.color.epg_channel_playing : R.color.epg_channel_background));
        canvas.drawRect(0, top, channelWidth - gap, top + rowHeight, fill);
        drawText(canvas, smallText, channel.m_sTvNum, padding, numberWidth, top, R.color.epg_text_dim);

        rect.set(numberWidth, top + padding, numberWidth + logoWidth, top + rowHeight - padding);
        // Logos come only from the shared cache; a miss draws a placeholder and requests the load,
        // and the bitmap appears on the redraw after it arrives.
        Bitmap logo = channel.m_sStreamIcon == null ? null : AppConstants.CHANNEL_IMAGE_CACHE.get(channel.m_sStreamIcon);
        if (logo != null) {
            // Fits the logo in the box, keeping its aspect ratio, and centres it: a 200×100 logo
            // in a 100×80 box scales by 0.5 to 100×50, with 15 px above and below.
            float scale = Math.min(rect.width() / logo.getWidth(), rect.height() / logo.getHeight());
            float dx = (rect.width() - logo.getWidth() * scale) / 2;
            float dy = (rect.height() - logo.getHeight() * scale) / 2;
            rect.set(rect.left + dx, rect.top + dy, rect.right - dx, rect.bottom - dy);
            canvas.drawBitmap(logo, null, rect, null);
        } else {
            fill.setColor(color(R.color.epg_logo_placeholder));
            canvas.drawRect(rect, fill);
            loadLogo(channel.m_sStreamIcon);
        }

        float nameLeft = numberWidth + logoWidth + padding;
        drawText(canvas, text, channel.m_sTvName, nameLeft, channelWidth - favoriteWidth, top, R.color.epg_text);
        // Favourites are matched by channel number.
        boolean favorite = AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channel.m_sTvNum);
        drawText(canvas, text, favorite ? "\u2605" : "\u2606", channelWidth - favoriteWidth, channelWidth - gap, top,
                favorite ? R.color.epg_favorite : R.color.epg_text_dim);
    }

    private void drawTimebar(Canvas canvas, long visibleFrom, long visibleTo) {
        fill.setColor(color(R.color.epg_timebar_background));
        canvas.drawRect(0, 0, getWidth(), timebarHeight, fill);
        drawText(canvas, smallText, getContext().getString(R.string.epg_now), padding, channelWidth, 0, timebarHeight,
                R.color.epg_text);
        canvas.save();
        canvas.clipRect(channelWidth, 0, getWidth(), timebarHeight);
        fill.setColor(color(R.color.epg_text_dim));
        // Starts at the half hour at or before the left edge, counted from the epoch, so ticks
        // fall on :00 and :30 UTC.
        for (long t = visibleFrom / HALF_HOUR * HALF_HOUR; t < visibleTo; t += HALF_HOUR) {
            int x = getXFrom(t) - scrollXPx;
            // The first tick can fall left of the programme area and is then skipped.
            if (x < channelWidth) {
                continue;
            }
            canvas.drawRect(x, timebarHeight / 2f, x + 1, timebarHeight, fill);
            // Each label may use up to half an hour's width.
            drawText(canvas, smallText, Utils.getShortTime(getContext(), t), x + padding / 2f, x + hourWidth / 2, 0,
                    timebarHeight, R.color.epg_text_dim);
        }
        canvas.restore();
    }

    private void drawText(Canvas canvas, TextPaint paint, String value, float left, float right, int top, int colorId) {
        drawText(canvas, paint, value, left, right, top, rowHeight, colorId);
    }

    // One line, ellipsized to the room between left and right, centred in the band's height.
    private void drawText(Canvas canvas, TextPaint paint, String value, float left, float right, int top, int bandHeight,
                          int colorId) {
        // Null text or no room draws nothing.
        if (value == null || right <= left) {
            return;
        }
        paint.setColor(color(colorId));
        CharSequence shown = TextUtils.ellipsize(value, paint, right - left, TextUtils.TruncateAt.END);
        // ascent is negative, so subtracting half of ascent + descent puts the middle of the
        // glyphs at the middle of the band.
        float baseline = top + bandHeight / 2f - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(shown, 0, shown.length(), left, baseline, paint);
    }

    // Loads a logo once into the shared cache; the grid draws it when it is there.
    private void loadLogo(String url) {
        // Null or empty URLs are never requested, and a URL that still has a target is loading or
        // has failed.
        if (url == null || url.isEmpty() || AppConstants.CHANNEL_IMAGE_TARGET_CACHE.containsKey(url)) {
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                AppConstants.CHANNEL_IMAGE_CACHE.put(url, bitmap);
                // From here the bitmap entry marks the URL as loaded, so drawChannel no longer
                // calls loadLogo for it.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(url);
                invalidate();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // The target stays in the map, so a logo that fails is not asked for again.
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Registered before the request, since Picasso can deliver a memory-cached bitmap
        // synchronously inside into(); putting it afterwards would leave the target in the map
        // after the remove.
        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(url, target);
        // The logo is requested at the box size: logoWidth wide and the row height less padding on
        // both sides.
        Utils.loadImageInto(getContext(), url, logoWidth, rowHeight - 2 * padding, target);
    }

    private int dimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private int color(int id) {
        // getColor(int) reads the colour straight from resources, without a theme.
        return getResources().getColor(id);
    }
}
