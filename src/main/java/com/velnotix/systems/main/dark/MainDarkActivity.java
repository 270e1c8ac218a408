package com.velnotix.systems.main.dark;

import android.content.Intent;
import android.view.View;

import com.velnotix.systems.R;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

/**
 * The home screen of skin 4: MainActivity's home on activity_main, whose Live TV opens the dark
 * LivePlayerActivity on the category it showed last.
 */
public class MainDarkActivity extends MainActivity {
    /**
     * The request code that onActivityResult checks before it takes a category back.
     */
    private static final int REQUEST_LIVE = 1;
    /**
     * An index into CHANNEL_CATEGORY_LIST, not a category id. LivePlayerActivity can change it
     * through its result.
     */
    private int categoryIndex = 0;

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.ID_RL_LIVE_TV) {
            super.onClick(view);
            return;
        }
        filterChannel(categoryIndex);
        int streamIndex = firstUnlockedChannel();
        if (streamIndex < 0) {
            // Nothing to play in that category (e.g. no favourites left): all channels.
            categoryIndex = 0;
            filterChannel(0);
            streamIndex = firstUnlockedChannel();
        }
        // The channels are still loading.
        if (streamIndex < 0)
            return;
        Intent intent = new Intent(this, LivePlayerActivity.class);
        // An index into EPG_FILTERED_DATA as filterChannel left it, so the player must filter the
        // same way for the same category.
        intent.putExtra("streamIndex", streamIndex);
        intent.putExtra("categoryIndex", categoryIndex);
        startActivityForResult(intent, REQUEST_LIVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data changes the category; otherwise the last one is
        // kept.
        if (requestCode == REQUEST_LIVE && resultCode == RESULT_OK && data != null)
            categoryIndex = data.getIntExtra("categoryIndex", categoryIndex);
    }

    // Leaves in EPG_FILTERED_DATA the channels of the category at index, as LivePlayerActivity
    // filters them for that tab.
    private void filterChannel(int index) {
        AppConstants.EPG_FILTERED_DATA.clear();
        // An index past the list leaves EPG_FILTERED_DATA empty. firstUnlockedChannel then returns
        // -1 and onClick falls back to 0.
        if (index >= AppConstants.CHANNEL_CATEGORY_LIST.size())
            return;
        String categoryId = AppConstants.CHANNEL_CATEGORY_LIST.get(index).category_id;
        boolean allChannels = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)));
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // "-1" matches favourites by m_sTvNum and "0" matches every channel. Any other id is
            // compared to the channel's category without regard to case.
            boolean inCategory = categoryId.equals("-1") ? AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sTvNum)
                    : categoryId.equals("0") || categoryId.equalsIgnoreCase(channelItem.m_sCategory_ID);
            // With "is_all_channels" off, only channels with more than one m_arrItemTopic entry
            // are kept.
            if (inCategory && (allChannels || channelItem.m_arrItemTopic.size() > 1))
                AppConstants.EPG_FILTERED_DATA.add(channelItem);
        }
    }

    // LivePlayerActivity plays the channel it is given without the parental check, so it gets the
    // first one outside a locked category (-1: none).
    private int firstUnlockedChannel() {
        for (int i = 0; i < AppConstants.EPG_FILTERED_DATA.size(); i++) {
            if (!AppConstants.LIVE_PARENTAL_CONTROL.contains(AppConstants.EPG_FILTERED_DATA.get(i).m_sCategory_ID))
                return i;
        }
        return -1;
    }
}
