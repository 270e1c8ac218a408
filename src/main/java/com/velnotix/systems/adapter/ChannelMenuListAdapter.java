/*
 * Draws each channel of a caller-owned list as one row of item_channel_menu_list, with two pieces
 * of display state set from outside: the highlighted row index and the channel now playing.
 * getView reads the favourite list, the parental-control category list and the logo bitmap cache
 * from AppConstants on every draw, so changes to them show only once the list is redrawn. A logo
 * missing from the cache starts loadLogo, which fills CHANNEL_IMAGE_CACHE asynchronously and calls
 * notifyDataSetChanged, so the rows are drawn again and pick up the bitmap.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.velnotix.systems.R;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.List;

/**
 * The channel list of the digital live screen: number, logo, name and the favourite, lock and
 * now-playing marks of each channel, with the active (highlighted) row marked.
 */
public class ChannelMenuListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ChannelItem> channels;
    /**
     * -1 matches no position, so no row is highlighted until setActiveMenuIndex is called.
     */
    private int activeMenuIndex = -1;
    /**
     * Compared with each row's channel through IsSameWith to show the now-playing mark; null until
     * set.
     */
    private ChannelItem currentPlayingChannel;

    // mode names the kind of list; the screens only show "CHANNEL_ARRAY"
    public ChannelMenuListAdapter(Context context, List<ChannelItem> channels, String mode) {
        this.context = context;
        this.channels = channels;
    }

    public int getActiveMenuIndex() {
        return activeMenuIndex;
    }

    /**
     * Only stores the index; the caller must call notifyDataSetChanged for the highlight to move
     * on screen.
     */
    public void setActiveMenuIndex(int activeMenuIndex) {
        this.activeMenuIndex = activeMenuIndex;
    }

    public ChannelItem getCurrentPlayingChannel() {
        return currentPlayingChannel;
    }

    /**
     * Only stores the channel; like the index setter, it needs notifyDataSetChanged before the
     * now-playing mark moves.
     */
    public void setCurrentPlayingChannel(ChannelItem currentPlayingChannel) {
        this.currentPlayingChannel = currentPlayingChannel;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every field below is set on both branches (visible or gone, highlighted or cleared), so
        // a recycled row carries nothing over from the channel it showed before.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_channel_menu_list, parent, false);
        ChannelItem channel = channels.get(position);
        ((TextView) view.findViewById(R.id.ID_ITEM_NUMBER)).setText(channel.m_sTvNum);
        ((TextView) view.findViewById(R.id.ID_ITEM_NAME)).setText(channel.m_sTvName);
        view.findViewById(R.id.ID_ITEM_FAVORITE).setVisibility(
                AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channel.m_sTvNum) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ID_ITEM_LOCK).setVisibility(
                AppConstants.LIVE_PARENTAL_CONTROL.contains(channel.m_sCategory_ID) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ID_ITEM_PLAYING).setVisibility(
                channel.IsSameWith(currentPlayingChannel) ? View.VISIBLE : View.GONE);
        // Resource 0 removes the background, clearing the highlight from a reused row that was the
        // active one.
        view.setBackgroundResource(position == activeMenuIndex ? R.color.item_active_back : 0);

        ImageView ivLogo = view.findViewById(R.id.ID_ITEM_LOGO);
        // The cache is keyed by icon URL; on a miss the app logo is shown at once and a load is
        // started, and the redraw after it finishes takes this branch instead.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channel.m_sStreamIcon)) {
            ivLogo.setImageBitmap(AppConstants.CHANNEL_IMAGE_CACHE.get(channel.m_sStreamIcon));
        } else {
            ivLogo.setImageResource(R.drawable.logo);
            loadLogo(channel.m_sStreamIcon);
        }
        return view;
    }

    // Loads a logo into the shared cache (the logo, or the fallback one when it fails), then redraws.
    private void loadLogo(String url) {
        // Returns early for no URL, or for a URL whose load is already pending, so rows scrolling
        // back into view do not start a second download of the same logo.
        if (url == null || url.isEmpty() || AppConstants.CHANNEL_IMAGE_TARGET_CACHE.containsKey(url)) {
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                done(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the fallback logo is cached under the failed URL, so getView stops
                // asking for it while that cache entry stays.
                done(Utils.bitmapLogo != null ? Utils.bitmapLogo.getBitmap()
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            // The bitmap goes into the cache before the URL leaves the pending map, and the redraw
            // then finds it in getView.
            private void done(Bitmap bitmap) {
                AppConstants.CHANNEL_IMAGE_CACHE.put(url, bitmap);
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(url);
                notifyDataSetChanged();
            }
        };
        // Picasso holds its Target only weakly, so this map entry keeps the anonymous Target alive
        // until done removes it.
        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(url, target);
        // Requested at 170dp by 45dp; getDimensionPixelOffset truncates the width to pixels while
        // getDimensionPixelSize rounds the height.
        Utils.loadImageInto(context, url, context.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                context.getResources().getDimensionPixelSize(R.dimen.img_size_45dp), target);
    }
}
