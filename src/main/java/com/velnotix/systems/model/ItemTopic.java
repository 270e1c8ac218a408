package com.velnotix.systems.model;

import java.util.Date;

/**
 * A programme of a channel's guide; reminders keep it with Gson in the pref "ReminderArray".
 */
public class ItemTopic {
    public String m_sTitle;
    public String m_sDescription;
    public String m_sChannelID;
    public String m_sChannelNumber;
    public Date m_dateTopicStart;
    public Date m_dateTopicEnd;

    public ItemTopic() {
    }

    public ItemTopic(ItemTopic other) {
        m_sTitle = other.m_sTitle;
        m_sDescription = other.m_sDescription;
        m_sChannelID = other.m_sChannelID;
        m_sChannelNumber = other.m_sChannelNumber;
        // Date is mutable, so the copy gets its own instances. A null time stays null.
        m_dateTopicStart = other.m_dateTopicStart == null ? null : new Date(other.m_dateTopicStart.getTime());
        m_dateTopicEnd = other.m_dateTopicEnd == null ? null : new Date(other.m_dateTopicEnd.getTime());
    }

    // Same channel, title and start; times are compared in seconds, as Gson keeps no milliseconds.
    public boolean IsSameWith(ItemTopic other) {
        // Channel id and description are not compared. For example, starts of 20:00:00.999 and
        // 20:00:00.000 count as the same.
        return other != null
                && equal(m_sChannelNumber, other.m_sChannelNumber)
                && equal(m_sTitle, other.m_sTitle)
                && seconds(m_dateTopicStart) == seconds(other.m_dateTopicStart);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static long seconds(Date date) {
        // Long.MIN_VALUE makes two null starts equal. A real time divided by 1000 cannot reach it,
        // so null never equals a real start.
        return date == null ? Long.MIN_VALUE : date.getTime() / 1000;
    }
}
