/*
 * Binds on-demand movies (DemandItem) into a focusable RecyclerView grid and opens
 * MovieDetailActivity when one is clicked. Each row shows the poster, the name, a seen marker from
 * AppConstants.MOVIE_EVER_SEEN_LIST and, for the recent list only, its category name from
 * AppConstants.MOVIE_CATEGORY_LIST. Categories listed in AppConstants.MOVIE_PARENTAL_CONTROL
 * require the parental password, and the one category last unlocked stays open for this adapter
 * instance. Opening a movie copies this list into AppConstants.DEMAND_ITEM_ARRAY_LIST and clears
 * the episode list, so videoIndex is the position in the shared movie list.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotix.systems.R;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;

public class RecyclerVideoAdapter extends RecyclerView.Adapter<RecyclerVideoAdapter.ViewHolder> {
    private ArrayList<DemandItem> videoInfoList;
    private Activity context;
    /**
     * Controls only whether the category label is visible.
     */
    private boolean bIsRecently;
    private String tag;
    /**
     * Category id unlocked by the last correct password, null until then. Only one id is held, so
     * unlocking another locked category makes the previous one ask again.
     */
    private String padUnlockedCategory;

    public RecyclerVideoAdapter(Activity context, ArrayList<DemandItem> videoInfoList, boolean bIsRecently, String tag) {
        this.context = context;
        this.videoInfoList = videoInfoList;
        this.bIsRecently = bIsRecently;
        this.tag = tag;
    }

    @NonNull
    @Override
    public RecyclerVideoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item, parent, false);

        // The focus listener is attached once, when the holder is created. It reads only the
        // holder's own views, so it stays correct when the holder is rebound to another movie.
        final RecyclerVideoAdapter.ViewHolder viewHolder = new RecyclerVideoAdapter.ViewHolder(view);
        viewHolder.itemView.setFocusable(true);
        viewHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus shows the overlay and focus frame and selects both title and category texts;
            // losing focus reverses all of it.
            if (hasFocus) {
                viewHolder.ivTransparent.setVisibility(View.VISIBLE);
                viewHolder.rlMovie.setBackground(this.context.getResources().getDrawable(R.drawable.focus));
                viewHolder.tvTitle.setSelected(true);
                viewHolder.tvCategory.setSelected(true);
            }
            else {
                viewHolder.ivTransparent.setVisibility(View.GONE);
                viewHolder.rlMovie.setBackground(null);
                viewHolder.tvTitle.setSelected(false);
                viewHolder.tvCategory.setSelected(false);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerVideoAdapter.ViewHolder holder, int position) {

        final DemandItem videoInfo = videoInfoList.get(position);

        // CENTER_INSIDE is used for network images; the placeholder branch uses FIT_XY to stretch
        // the stock poster.
        holder.ivVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (videoInfo.stream_icon != null && !videoInfo.stream_icon.isEmpty()) {
            Utils.setNetworkImage(holder.ivVideo, videoInfo.stream_icon, R.drawable.no_poster, 3, tag);

        } else {
            holder.ivVideo.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.ivVideo.setImageDrawable(holder.ivVideo.getContext().getDrawable(R.drawable.no_poster));
        }

        if (AppConstants.MOVIE_EVER_SEEN_LIST.contains(videoInfo.stream_id))
            holder.ivEye.setVisibility(View.VISIBLE);
        else
            holder.ivEye.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(view -> {
            // A locked category opens directly only when its id equals padUnlockedCategory;
            // otherwise a password dialog is shown first.
            if (AppConstants.MOVIE_PARENTAL_CONTROL.contains(videoInfoList.get(position).category_id)) {
                if (padUnlockedCategory != null && padUnlockedCategory.equals(videoInfoList.get(position).category_id)) {
                    Intent intent = new Intent(context, MovieDetailActivity.class);
                    intent.putExtra("vod_id", videoInfoList.get(position).stream_id);
                    intent.putExtra("videoIndex", position);
                    intent.putExtra("vod_name", videoInfoList.get(position).name);
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(videoInfoList);
                    context.startActivity(intent);
                } else {
                    // Locked category: ask for the parental password first
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = layoutInflater.inflate(R.layout.parental_dialog, null, false);

                    Dialog dialog  = new Dialog(context, R.style.Theme_CustomDialog);
                    dialog.setContentView(dialogView);

                    TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                    EditText etPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText etConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                    // The parental dialog layout is used here for confirmation only: the confirm
                    // field is hidden, and both header and button read confirm_password.
                    etConfirmPassword.setVisibility(View.GONE);
                    TextView tvButton = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                    tvHeader.setText( this.context.getString(R.string.confirm_password));
                    tvButton.setText( this.context.getString(R.string.confirm_password));

                    tvButton.setOnClickListener(v -> {

                        // Compared with the saved parental_password, which defaults to empty. A
                        // mismatch shows a toast and leaves the dialog open for another try.
                        if (!etPassword.getText().toString().equals(Utils.getSharePreferenceValue(context, "parental_password", ""))) {
                            Toast.makeText(context, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        } else {
                            // The category is remembered before launching, so later taps on any
                            // movie in it skip the dialog.
                            padUnlockedCategory = videoInfoList.get(position).category_id;
                            dialog.dismiss();

                            Intent intent = new Intent(context, MovieDetailActivity.class);
                            intent.putExtra("vod_id", videoInfoList.get(position).stream_id);
                            intent.putExtra("videoIndex", position);
                            intent.putExtra("vod_name", videoInfoList.get(position).name);
                            AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                            AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                            AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(videoInfoList);
                            context.startActivity(intent);
                        }
                    });

                    dialog.show();
                }
            } else {
                // Unrestricted categories open straight away with the same extras and list
                // handoff.
                Intent intent = new Intent(context, MovieDetailActivity.class);
                intent.putExtra("vod_id", videoInfoList.get(position).stream_id);
                intent.putExtra("videoIndex", position);
                intent.putExtra("vod_name", videoInfoList.get(position).name);
                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(videoInfoList);
                context.startActivity(intent);
            }
        });
        holder.tvTitle.setText(videoInfo.name);
        // The first category whose id matches supplies the label; with no match, the label is not
        // set in this bind.
        for (CategoryItem item: AppConstants.MOVIE_CATEGORY_LIST) {
            if (item.category_id.equals(videoInfo.category_id)) {
                holder.tvCategory.setText(item.category_name);
                break;
            }
        }

        // The category label is visible only when the adapter was built with bIsRecently true.
        if (bIsRecently) {
            holder.tvCategory.setVisibility(View.VISIBLE);
        } else {
            holder.tvCategory.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {

        if (videoInfoList != null)
            return videoInfoList.size();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivVideo, ivTransparent, ivEye;
        RelativeLayout rlMovie;
        TextView tvTitle, tvCategory;

        ViewHolder(View v) {
            super(v);
            ivVideo = v.findViewById(R.id.ID_IMG_MOVIE);
            rlMovie = v.findViewById(R.id.ID_RL_IMG);
            ivTransparent = v.findViewById(R.id.ID_IMG_TRANSPARENT);
            ivEye = v.findViewById(R.id.ID_IMG_EYE);
            tvTitle = v.findViewById(R.id.ID_TEXT_MOVIE_TITLE);
            tvCategory = v.findViewById(R.id.ID_TEXT_MOVIE_CATEGORY);
        }
    }
}
