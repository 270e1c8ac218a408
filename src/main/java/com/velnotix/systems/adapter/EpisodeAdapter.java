/*
 * Binds series episodes (EpisodeItem) into a focusable RecyclerView grid and starts playback when
 * one is chosen. Binding sets the poster, the title and a seen marker taken from the shared
 * AppConstants.SERIES_EPISODE_EVER_SEEN_LIST. A click or long click builds the stream URL from the
 * saved username, password and server_url. It then resolves a final URL on a worker thread to
 * derive a subtitle URL, and returns to the UI thread to launch the player chosen by the
 * is_exo_player preference. Before each built-in launch, the whole episode list is copied into
 * AppConstants.EPISODE_ITEM_ARRAY_LIST and the demand list is cleared.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.IjkPlayerActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private ArrayList<EpisodeItem> videoInfoList;
    /**
     * Must be an Activity: results are posted back with runOnUiThread, and players are started
     * from it.
     */
    private Activity context;
    /**
     * Only passed through to Utils.setNetworkImage for each poster.
     */
    private String tag;


    /**
     * The list is stored as given, so later changes to it are seen by the adapter; a null list
     * yields a count of zero.
     */
    public EpisodeAdapter(Activity context, ArrayList<EpisodeItem> videoInfoList, String tag) {
        this.context = context;
        this.videoInfoList = videoInfoList;
        this.tag = tag;
    }

    @Override
    public EpisodeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_item, parent, false);
        return new EpisodeAdapter.ViewHolder(view);
    }

    /**
     * Makes each row focusable and listens to its own focus changes, so the focused row is
     * highlighted without any adapter involvement.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        ImageView ivVideo, ivEye, ivTransparent;
        RelativeLayout rlMovie;
        TextView tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
            ivVideo = itemView.findViewById(R.id.ID_IMG_MOVIE);
            ivEye = itemView.findViewById(R.id.ID_IMG_EYE);
            rlMovie = itemView.findViewById(R.id.ID_RL_IMG);
            ivTransparent = itemView.findViewById(R.id.ID_IMG_TRANSPARENT);
            tvTitle = itemView.findViewById(R.id.ID_TEXT_MOVIE_TITLE);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focus shows the transparent overlay and the focus frame and selects the title, since
            // a marquee-ellipsized TextView scrolls only while selected; losing focus undoes all
            // three.
            if (hasFocus) {
                ivTransparent.setVisibility(View.VISIBLE);
                rlMovie.setBackground(view.getContext().getResources().getDrawable(R.drawable.focus));
                tvTitle.setSelected(true);
            } else {
                ivTransparent.setVisibility(View.GONE);
                rlMovie.setBackground(null);
                tvTitle.setSelected(false);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeAdapter.ViewHolder holder, int position) {
        // A non-recyclable holder is not reused for another position, which keeps the position
        // captured by the listeners below tied to this row.
        holder.setIsRecyclable(false);

        final EpisodeItem videoInfo = videoInfoList.get(position);

        // CENTER_INSIDE suits the loaded network image; the placeholder branch switches to FIT_XY
        // so the stock poster is stretched to fill the frame.
        holder.ivVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (videoInfo.movie_image != null && !videoInfo.movie_image.isEmpty()) {
            Utils.setNetworkImage(holder.ivVideo, videoInfo.movie_image, R.drawable.no_poster_landscape, 3, tag);

        } else {
            holder.ivVideo.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.ivVideo.setImageDrawable(holder.ivVideo.getContext().getDrawable(R.drawable.no_poster_landscape));
        }

        // The eye icon marks episodes whose id is in the shared seen list; only the
        // external-player path below adds to that list.
        if (AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.contains(videoInfo.id))
            holder.ivEye.setVisibility(View.VISIBLE);
        else
            holder.ivEye.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(view -> {
            String username = Utils.getSharePreferenceValue(view.getContext(), "username", "");
            String password = Utils.getSharePreferenceValue(view.getContext(), "password", "");
            String host = Utils.getSharePreferenceValue(view.getContext(), "server_url", view.getContext().getString(R.string.base_url));
            String link = host + "series/" + username + "/" + password + "/" + videoInfoList.get(position).id + "." + videoInfoList.get(position).container_extension;

            // The redirect lookup is network I/O, which Android refuses on the main thread, so it
            // runs on a new thread and hands the result back through runOnUiThread.
            new Thread(() -> {

                // Without a direct source, read the redirect target to derive the subtitle URL
                String finalLink = videoInfoList.get(position).direct_source;
                if (finalLink.isEmpty()) {
                    try {
                        HttpURLConnection con = (HttpURLConnection) (new URL(link).openConnection());
                        // With redirects off, the server's own Location header is read instead of
                        // being followed; getHeaderField opens the connection by itself.
                        con.setInstanceFollowRedirects(false);
                        String location = con.getHeaderField("Location");
                        con.disconnect();
                        finalLink = new URL(location).toString();

                    } catch (Exception e) {
                        // Any failure, such as a missing Location header making new URL(null)
                        // throw, leaves finalLink as the empty direct_source.
                        e.printStackTrace();
                    }
                }

                String subtitleUrl = "";
                if (finalLink.length() >= 4 && finalLink.substring(finalLink.length() - 4).startsWith(".")) {
                    String extension = finalLink.substring(finalLink.length() - 4);
                    subtitleUrl = finalLink.replace(extension, ".spa.srt");
                } else {
                    subtitleUrl = finalLink.replace(videoInfoList.get(position).container_extension, "spa.srt");
                }
                // A separate final copy is needed because subtitleUrl is reassigned, and the
                // lambda may capture only effectively final locals.
                String finalSubtitleUrl = subtitleUrl;

                context.runOnUiThread(() -> {
                    Intent intent;
                    // is_exo_player picks the player: 1 for ExoPlayer, 0 for Ijk, anything else
                    // (default 2) for VLC. The stored value must parse as an integer, or parseInt
                    // throws.
                    if (Integer.parseInt(Utils.getSharePreferenceValue(view.getContext(), "is_exo_player", "2")) == 1) {
                        intent = new Intent(view.getContext(), ExoPlayerActivity.class);
                    } else if(Integer.parseInt(Utils.getSharePreferenceValue(view.getContext(), "is_exo_player", "2")) == 0) {
                        intent = new Intent(view.getContext(), IjkPlayerActivity.class);
                    } else {
                        intent = new Intent(view.getContext(), VlcPlayerActivity.class);
                    }
                    // The player receives the unresolved link; finalLink only feeds the subtitle
                    // URL.
                    intent.putExtra("streamUrl", link);
                    intent.putExtra("subTitleUrl", finalSubtitleUrl);
                    intent.putExtra("videoName", videoInfoList.get(position).title);
                    intent.putExtra("videoIndex", position);
                    // After this, only the episode list is populated, and its order matches this
                    // adapter, so videoIndex = position indexes it.
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();

                    AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(videoInfoList);
                    context.startActivity(intent);
                });
            }).start();
        });

        // Repeats the tap's URL and subtitle resolution, including the preference reads, all on
        // the worker thread. When external players are configured, it then asks which player to
        // use.
        holder.itemView.setOnLongClickListener(v -> {

            new Thread(() -> {

                String username = Utils.getSharePreferenceValue(v.getContext(), "username", "");
                String password = Utils.getSharePreferenceValue(v.getContext(), "password", "");
                String host = Utils.getSharePreferenceValue(v.getContext(), "server_url", v.getContext().getString(R.string.base_url));
                String link = host + "series/" + username + "/" + password + "/" + videoInfoList.get(position).id + "." + videoInfoList.get(position).container_extension;
                String finalLink = videoInfoList.get(position).direct_source;

                if (finalLink.isEmpty()) {
                    try {
                        HttpURLConnection con = (HttpURLConnection) (new URL(link).openConnection());
                        con.setInstanceFollowRedirects(false);

                        String location = con.getHeaderField("Location");
                        con.disconnect();
                        finalLink = new URL(location).toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String subtitleUrl = "";
                if (finalLink.length() >= 4 && finalLink.substring(finalLink.length() - 4).startsWith(".")) {
                    String extension = finalLink.substring(finalLink.length() - 4);
                    subtitleUrl = finalLink.replace(extension, ".spa.srt");
                } else {
                    subtitleUrl = finalLink.replace(videoInfoList.get(position).container_extension, "spa.srt");
                }
                String finalSubtitleUrl = subtitleUrl;

                context.runOnUiThread(() -> {

                    // With no external players configured, this behaves exactly like a tap.
                    if (AppConstants.ADDED_EXTERNAL_PLAYER_LIST.size() == 0) {
                        Intent intent;
                        if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "2")) == 1) {
                            intent = new Intent(v.getContext(), ExoPlayerActivity.class);
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "2")) == 0) {
                            intent = new Intent(v.getContext(), IjkPlayerActivity.class);
                        } else {
                            intent = new Intent(v.getContext(), VlcPlayerActivity.class);
                        }
                        intent.putExtra("streamUrl", link);
                        intent.putExtra("subTitleUrl", finalSubtitleUrl);
                        intent.putExtra("videoName", videoInfoList.get(position).title);
                        intent.putExtra("videoIndex", position);
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();

                        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                        AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(videoInfoList);
                        context.startActivity(intent);
                    } else {

                        // The theme wrapper applies PopupMenuStyle. The first item is always the
                        // built-in player, followed by one item per external player name in list
                        // order.
                        Context wrapper = new ContextThemeWrapper(v.getContext(), R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(wrapper, v);
                        popup.getMenu().add(v.getContext().getString(R.string.play_with) + " " + v.getContext().getString(R.string.built_in_player));
                        for (String str : AppConstants.ADDED_EXTERNAL_PLAYER_LIST) {
                            popup.getMenu().add(v.getContext().getString(R.string.play_with) + " " + str);
                        }
                        popup.setOnMenuItemClickListener(item -> {

                            // The player name is recovered by stripping the play_with text plus
                            // one space from the item title, then compared with the built-in label
                            // and below with installed apps' labels.
                            if (!item.getTitle().toString().replace(v.getContext().getString(R.string.play_with) + " ", "").equals(v.getContext().getString(R.string.built_in_player))) {
                                String playerName = item.getTitle().toString().replace(v.getContext().getString(R.string.play_with) + " ", "");
                                PackageManager packageManager = v.getContext().getPackageManager();
                                // Look up installed video players and launch the one whose label matches
                                Intent testIntent = new Intent(Intent.ACTION_VIEW);
                                File file = new File("content://media/internal/video/media");
                                testIntent.setDataAndType(Uri.fromFile(file), "video/*");
                                List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);

                                // The first activity whose label equals playerName is used; if
                                // none matches, nothing is launched.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).loadLabel(packageManager).toString().equals(playerName)) {
                                        // Only this path records the episode as seen, and only
                                        // once, so the eye icon shows on the next bind.
                                        if (!AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.contains(videoInfoList.get(position).id))
                                            AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.add(videoInfoList.get(position).id);
                                        Intent intent = packageManager.getLaunchIntentForPackage(list.get(i).activityInfo.packageName);
                                        // A player with no launcher entry has no launch intent;
                                        // the intent built below names the matched activity itself.
                                        if (intent == null) {
                                            intent = new Intent();
                                        }
                                        // Action, component and data point the intent at the
                                        // matched activity, carrying the stream link as rewritten
                                        // by Utils.makeAvaiableUrl.
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setComponent(new ComponentName(list.get(i).activityInfo.packageName, list.get(i).activityInfo.name));
                                        intent.setData(Uri.parse(Utils.makeAvaiableUrl(link)));
                                        context.startActivity(intent);
                                        break;
                                    }
                                }

                            } else {
                                // The built-in choice repeats the tap's launch exactly.
                                Intent intent;
                                if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "2")) == 1) {
                                    intent = new Intent(v.getContext(), ExoPlayerActivity.class);
                                } else if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "2")) == 0) {
                                    intent = new Intent(v.getContext(), IjkPlayerActivity.class);
                                } else {
                                    intent = new Intent(v.getContext(), VlcPlayerActivity.class);
                                }
                                intent.putExtra("streamUrl", link);
                                intent.putExtra("subTitleUrl", finalSubtitleUrl);
                                intent.putExtra("videoName", videoInfoList.get(position).title);
                                intent.putExtra("videoIndex", position);
                                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();

                                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                                AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(videoInfoList);
                                context.startActivity(intent);
                            }

                            // Returning true marks the menu click as handled.
                            return true;
                        });
                        popup.show();
                    }
                });
            }).start();

            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });

        holder.tvTitle.setText(videoInfo.title);
    }


    @Override
    public int getItemCount() {

        if (videoInfoList != null)
            return videoInfoList.size();
        else
            return 0;
    }

    /**
     * The item id is simply the position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
