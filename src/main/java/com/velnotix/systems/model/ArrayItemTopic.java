/*
 * Holds a channel's programmes as a list and checks a new programme for a clash with those already
 * in it.
 */
package com.velnotix.systems.model;

import java.util.ArrayList;

public class ArrayItemTopic extends ArrayList<ItemTopic> {

    // True when the topic's time range overlaps a topic already in the list.
    public boolean duplicatedTimeRange(ItemTopic topic) {
        // A topic missing either end never counts as overlapping.
        if (topic.m_dateTopicStart == null || topic.m_dateTopicEnd == null) {
            return false;
        }
        for (ItemTopic item : this) {
            // Ranges are half-open: 10:00–11:00 and 11:00–12:00 only touch, since 11:00 is not
            // before 11:00, so they do not overlap.
            if (item.m_dateTopicStart != null && item.m_dateTopicEnd != null
                    && topic.m_dateTopicStart.before(item.m_dateTopicEnd)
                    && item.m_dateTopicStart.before(topic.m_dateTopicEnd)) {
                return true;
            }
        }
        return false;
    }
}
