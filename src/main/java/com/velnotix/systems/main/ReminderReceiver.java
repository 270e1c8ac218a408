package com.velnotix.systems.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnotix.systems.main.dark.LivePlayerActivity;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

/**
 * Receives MainActivity's "ReminderAction": opens the live screen of the current skin on the due
 * reminder's channel and drops that reminder.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The due reminder is the first one starting in under 3000 s, as MainActivity's check finds it.
        ItemTopic reminder = null;
        for (ItemTopic itemTopic : AppConstants.REMINDER_TOPIC_ARRAY) {
            // Integer seconds until the start. A reminder that has already begun gives a negative
            // value and counts as due. Reminders are checked in array order, not the soonest
            // first: 2400 s → due.
            if ((itemTopic.m_dateTopicStart.getTime() - Utils.CurrentTime().getTime()) / 1000 < 3000) {
                reminder = itemTopic;
                break;
            }
        }
        int skin = Integer.parseInt(Utils.getSharePreferenceValue(context, "current_skin_index", "4"));
        // The dark live screen needs the channels loaded; the next check tries again.
        if (reminder == null || (skin == 4 && AppConstants.EPGDATA.isEmpty()))
            return;
        // Dropped before the screen opens, so the next check does not fire it again.
        AppConstants.REMINDER_TOPIC_ARRAY.remove(reminder);

        Intent live;
        if (skin == 3) {
            live = new Intent(context, LiveSimpleActivity.class);
        } else if (skin == 2) {
            live = new Intent(context, LiveRetroActivity.class);
        } else if (skin == 1) {
            live = new Intent(context, LiveDigitalActivity.class);
        } else if (skin == 4) {
            // The dark live screen plays the channel at streamIndex of EPG_FILTERED_DATA: all channels.
            AppConstants.EPG_FILTERED_DATA.clear();
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
            // Stays 0, the first channel, when no channel matches the reminder's number.
            int streamIndex = 0;
            for (int i = 0; i < AppConstants.EPG_FILTERED_DATA.size(); i++) {
                if (AppConstants.EPG_FILTERED_DATA.get(i).m_sTvNum.equals(reminder.m_sChannelNumber)) {
                    streamIndex = i;
                    break;
                }
            }
            live = new Intent(context, LivePlayerActivity.class);
            live.putExtra("streamIndex", streamIndex);
            live.putExtra("categoryIndex", 0);
        } else {
            // Any other skin value gets LiveActivity.
            live = new Intent(context, LiveActivity.class);
        }
        live.putExtra("reminder_channel_number", reminder.m_sChannelNumber);
        // A receiver has no activity task, so starting an activity needs a new one.
        live.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(live);
    }
}
