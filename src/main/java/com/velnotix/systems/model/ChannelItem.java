package com.velnotix.systems.model;

import com.velnotix.systems.utils.Utils;

import java.util.Date;

/**
 * A live channel: the stream's fields and its guide (m_arrItemTopic). m_sTvNum stays null until a
 * stream claims the channel.
 */
public class ChannelItem {
    public String m_sTvName;
    public String m_sEPGChannelID;
    public String m_sTvNum;
    public String m_sStreamType;
    public String m_sStreamID;
    public String m_sStreamIcon;
    public String m_sAdded;
    public String m_sCategory_ID;
    public String m_sCustomSID;
    public String m_sTVArchive;
    public String m_sDirectSource;
    public String m_sTVArchiveDuration;
    /**
     * A new item starts with an empty guide, never a null one.
     */
    public ArrayItemTopic m_arrItemTopic = new ArrayItemTopic();

    public ChannelItem() {
    }

    // The copy gets its own copies of the topics, since callers edit the copy's list and topics.
    public ChannelItem(ChannelItem other) {
        m_sTvName = other.m_sTvName;
        m_sEPGChannelID = other.m_sEPGChannelID;
        m_sTvNum = other.m_sTvNum;
        m_sStreamType = other.m_sStreamType;
        m_sStreamID = other.m_sStreamID;
        m_sStreamIcon = other.m_sStreamIcon;
        m_sAdded = other.m_sAdded;
        m_sCategory_ID = other.m_sCategory_ID;
        m_sCustomSID = other.m_sCustomSID;
        m_sTVArchive = other.m_sTVArchive;
        m_sDirectSource = other.m_sDirectSource;
        m_sTVArchiveDuration = other.m_sTVArchiveDuration;
        // ItemTopic's copy also copies its Dates, so changing a time in the copy leaves the
        // original alone. The Strings are shared because they cannot change.
        for (ItemTopic topic : other.m_arrItemTopic) {
            m_arrItemTopic.add(new ItemTopic(topic));
        }
    }

    // The index of the first topic that has not ended yet (the one on now, or the next one);
    // the last index when all have ended, 0 for an empty list.
    public int getCurrentTopicIndex() {
        // For topics ending 20:00, 21:00 and 22:00: at 20:30 this gives 1, and at 23:00 it gives
        // 2. Topics with no end are skipped.
        Date now = Utils.CurrentTime();
        for (int i = 0; i < m_arrItemTopic.size(); i++) {
            Date end = m_arrItemTopic.get(i).m_dateTopicEnd;
            if (end != null && end.after(now)) {
                return i;
            }
        }
        return Math.max(0, m_arrItemTopic.size() - 1);
    }

    public boolean IsSameWith(ChannelItem other) {
        // Channels match by stream id alone. A channel with a null id matches nothing, not even
        // itself.
        return other != null && m_sStreamID != null && m_sStreamID.equals(other.m_sStreamID);
    }
}
