/*
 * Checks the guide model classes without Android: ArrayItemTopic overlap detection, ChannelItem's
 * choice of the current programme, and ItemTopic matching after a Gson round trip. All times are
 * offsets in minutes from now, and topic() builds a programme on channel "7" from a title and two
 * instants.
 */
package com.velnotix.systems.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GuideModelTest {
    /**
     * One minute in milliseconds, the unit for every offset here.
     */
    private static final long MIN = 60 * 1000L;
    /**
     * Truncated to whole seconds (…123456 ms becomes …123000), so the only sub-second part is the
     * one a test adds on purpose.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private static ItemTopic topic(String title, long start, long end) {
        ItemTopic topic = new ItemTopic();
        topic.m_sTitle = title;
        topic.m_sChannelNumber = "7";
        topic.m_dateTopicStart = new Date(start);
        topic.m_dateTopicEnd = new Date(end);
        return topic;
    }

    // The XMLTV parsers skip a programme whose time range is already taken.
    @Test
    public void duplicatedTimeRangeFindsOverlapsOnly() {
        ArrayItemTopic topics = new ArrayItemTopic();
        topics.add(topic("News", now, now + 60 * MIN));
        assertTrue(topics.duplicatedTimeRange(topic("Same", now, now + 60 * MIN)));
        assertTrue(topics.duplicatedTimeRange(topic("Inside", now + 10 * MIN, now + 20 * MIN)));
        assertTrue(topics.duplicatedTimeRange(topic("Across end", now + 30 * MIN, now + 90 * MIN)));
        // Ranges that only touch do not overlap: a start at 60 minutes right after an end at 60
        // minutes, or an end exactly at now, is accepted.
        assertFalse(topics.duplicatedTimeRange(topic("Next", now + 60 * MIN, now + 90 * MIN)));
        assertFalse(topics.duplicatedTimeRange(topic("Before", now - 30 * MIN, now)));
    }

    // The index must always be valid for m_arrItemTopic.get(...).
    @Test
    public void currentTopicIndexIsTheProgrammeOnNow() {
        ChannelItem channel = new ChannelItem();
        channel.m_arrItemTopic.add(topic("Past", now - 120 * MIN, now - 60 * MIN));
        channel.m_arrItemTopic.add(topic("On now", now - 60 * MIN, now + 60 * MIN));
        channel.m_arrItemTopic.add(topic("Next", now + 60 * MIN, now + 120 * MIN));
        // Index 1 covers now-60 to now+60 minutes, the only range holding now.
        assertEquals(1, channel.getCurrentTopicIndex());

        // This programme ends one millisecond before now, so no programme is on.
        channel.m_arrItemTopic.set(1, topic("Ended", now - 60 * MIN, now - 1));
        channel.m_arrItemTopic.remove(2);
        assertEquals("all ended: the last", 1, channel.getCurrentTopicIndex());

        ChannelItem noGuide = new ChannelItem();
        ItemTopic placeholder = new ItemTopic();
        placeholder.m_sTitle = "Program information not available";
        noGuide.m_arrItemTopic.add(placeholder);
        // A topic whose dates were never set still gives index 0.
        assertEquals(0, noGuide.getCurrentTopicIndex());
    }

    // Reminders are saved with Gson ("ReminderArray") and found again with IsSameWith.
    @Test
    public void savedRemindersAreFoundAgain() {
        // The start is 123 ms past a whole second, and the copy read back from JSON must still
        // match it.
        ItemTopic reminder = topic("Film", now + 60 * MIN + 123, now + 150 * MIN);
        Gson gson = new Gson();
        List<ItemTopic> loaded = gson.fromJson(gson.toJson(Collections.singletonList(reminder)),
                new TypeToken<List<ItemTopic>>() {}.getType());
        assertTrue(loaded.get(0).IsSameWith(reminder));
        // Same title and end but a start 60 minutes later is not the same reminder.
        assertFalse(loaded.get(0).IsSameWith(topic("Film", now + 120 * MIN, now + 150 * MIN)));
    }
}
