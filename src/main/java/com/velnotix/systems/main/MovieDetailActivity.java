/*
 * Shows the details of one video-on-demand entry and starts its playback. onCreate reads the
 * vod_id extra, binds the views and requests the entry from the server. A worker thread parses the
 * response into the fields, and initView then fills the views on the UI thread. Play hands
 * streamUrl, subTitleUrl and movieName to a built-in player activity chosen by the "is_exo_player"
 * preference, or to an installed external player picked from a popup. Favorite state lives in the
 * shared AppConstants.FAVORITE_MOVIE_ARRAY list, which both initView and the favorite button read
 * and change.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotix.systems.R;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailActivity extends Activity implements View.OnClickListener {

    private ImageView ivBack, ivMovie;
    private ProgressBar progressBar;
    private TextView tvMovieName, tvDirector, tvReleasedDate, tvDuration, tvGenre, tvCast, tvDescription;
    private Button btnPlay, btnWatchTrailer, btnAddFavorite;
    private RatingBar ratingBar;

    /**
     * Filled by the response parse and null until it arrives, so initView checks each one for
     * null; before the parse, Play passes the empty streamUrl set in initControl and a null
     * subTitleUrl.
     */
    private String movieName, description, director, releasedDate, duration, genre, cast, streamUrl, cover, subTitleUrl, youtubeTrailer;
    private double rating;
    /**
     * The parse appends to this list and initView only ever reads its first element.
     */
    private ArrayList<String> backDropPathList = new ArrayList<>();
    /**
     * Stays an empty string when the launching intent has no "vod_id" extra; it keys the request,
     * the favorite list and the seen list.
     */
    public String vod_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        vod_id = "";
        if (getIntent().hasExtra("vod_id"))
            vod_id = getIntent().getStringExtra("vod_id");
        // initControl must run before setEventListener, because the listeners attach to buttons
        // that initControl looks up; initControl also starts the request.
        initControl();
        setEventListener();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.onAttach before the activity uses it for
        // resources.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // The spinner is visible only while the detail request is pending, so pending requests
        // under this tag are cancelled only in that case.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            AppController.getInstance().cancelPendingRequests("GET DEMANDS BY ID");
        }
        super.onBackPressed();
    }

    private void initControl() {

        ivBack = findViewById(R.id.ID_IMG_BACK);
        ivMovie = findViewById(R.id.ID_IMG_MOVIE);
        progressBar = findViewById(R.id.ID_PROGRESS);
        tvMovieName = findViewById(R.id.ID_MOVIE_NAME);
        tvDirector = findViewById(R.id.ID_TEXT_DIRECTOR);
        tvReleasedDate = findViewById(R.id.ID_TEXT_RELEASE_DATE);
        tvDuration = findViewById(R.id.ID_TEXT_DURATION);
        tvGenre = findViewById(R.id.ID_TEXT_GENRE);
        tvCast = findViewById(R.id.ID_TEXT_CAST);
        btnPlay = findViewById(R.id.ID_BTN_PLAY);
        btnWatchTrailer = findViewById(R.id.ID_BTN_WATCH_TRAILER);
        btnAddFavorite = findViewById(R.id.ID_BTN_ADD_TO_FAVORITE);
        ratingBar = findViewById(R.id.ID_RATING);
        tvDescription = findViewById(R.id.ID_TEXT_MOVIE_DESCRIPTION);

        // Starting empty means a Play tap before the response arrives passes "" rather than null.
        streamUrl = "";


        // Called last because loadDemandDetails shows progressBar, which must already be bound.
        loadDemandDetails();
    }

    private void loadDemandDetails() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        // The stream URL below appends "movie/" directly to this value, so the stored server
        // address needs its trailing slash.
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        progressBar.setVisibility(View.VISIBLE);

        XtreamAPI.getDemandById(username, password, server_url, vod_id, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // HttpURLConnection may not run on the main thread, so parsing and the redirect
                // lookup run on a new thread. Results reach the views only through runOnUiThread.
                new Thread(() -> {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        JSONObject jsonObjectInfo = jsonObject.optJSONObject("info");
                        JSONObject jsonObjectMovieInfo = jsonObject.optJSONObject("movie_data");
                        if (jsonObjectInfo != null) {

                            // The name is taken from info.name, then movie_data.name, then the
                            // "vod_name" intent extra. For example, info.name "" with
                            // movie_data.name "null" ends with the vod_name extra.
                            movieName = jsonObjectInfo.optString("name", "");
                            if (movieName.isEmpty() && jsonObjectMovieInfo != null) {
                                movieName = jsonObjectMovieInfo.optString("name", "");
                            }
                            if (movieName == null || movieName.isEmpty() || movieName.equalsIgnoreCase("null") || movieName.equalsIgnoreCase(getString(R.string.N_A))) {
                                movieName = getIntent().getStringExtra("vod_name");
                            }
                            description = jsonObjectInfo.optString("description", "");
                            // "plot" is used only when "description" is missing or empty.
                            if (description.isEmpty())
                                description = jsonObjectInfo.optString("plot", "");
                            releasedDate = jsonObjectInfo.optString("releasedate", "");
                            director = jsonObjectInfo.optString("director", "");
                            duration = jsonObjectInfo.optString("duration", "");
                            genre = jsonObjectInfo.optString("genre", "");
                            cast = jsonObjectInfo.optString("cast", "");
                            youtubeTrailer = jsonObjectInfo.optString("youtube_trailer", "");
                            rating = jsonObjectInfo.optDouble("rating", 0);
                            // A rating of exactly 0, whether missing or real, falls back to
                            // "rating_kinopoisk".
                            if (rating == 0) {
                                rating = jsonObjectInfo.optDouble("rating_kinopoisk", 0);
                            }
                            cover = jsonObjectInfo.optString("movie_image", "");
                            JSONArray ja = jsonObjectInfo.optJSONArray("backdrop_path");
                            if (ja != null) {
                                for (int i = 0; i < ja.length(); i++) {
                                    // Each backdrop element is stored through toString, so a
                                    // non-string element is kept as its JSON text.
                                    backDropPathList.add((ja.get(i)).toString());
                                }
                            }

                        } else {
                            // Without an info object, movieName is still null on this first load,
                            // so the vod_name extra is used.
                            if (movieName == null || movieName.isEmpty() || movieName.equalsIgnoreCase("null") || movieName.equalsIgnoreCase(getString(R.string.N_A))) {
                                movieName = getIntent().getStringExtra("vod_name");
                            }
                        }

                        if (jsonObjectMovieInfo != null) {
                            String streamId = jsonObjectMovieInfo.optString("stream_id", "");
                            String containerExtension = jsonObjectMovieInfo.optString("container_extension", "");

                            // For example, user u, password p, stream_id 42 and extension mkv give
                            // server_url + "movie/u/p/42.mkv".
                            streamUrl = server_url + "movie/" + username + "/" + password + "/" + streamId + "." + containerExtension;
                            subTitleUrl = jsonObjectMovieInfo.optString("direct_source", "");
                            // Without a direct source, use the redirect target of the stream URL
                            if (subTitleUrl.isEmpty()) {
                                // Redirects are not followed so the Location header can be read.
                                // When that header is absent, new URL(null) throws, the catch logs
                                // it and subTitleUrl stays "".
                                try {
                                    URL url = new URL(streamUrl);
                                    HttpURLConnection http = (HttpURLConnection) url.openConnection();
                                    http.setInstanceFollowRedirects(false);
                                    String location = http.getHeaderField("Location");
                                    http.disconnect();
                                    URL newURL = new URL(location);
                                    subTitleUrl = newURL.toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Swap the file extension for .srt
                            int length = subTitleUrl.length();
                            // If the fourth-last character is a dot, that four-character suffix is
                            // replaced everywhere in the URL, so "42.mkv" becomes "42.srt".
                            // Otherwise the container extension text itself is replaced, so
                            // "42.webm" becomes "42.srt".
                            if (length >= 4 && subTitleUrl.substring(length - 4).startsWith(".")) {
                                String extension = subTitleUrl.substring(subTitleUrl.length() - 4);
                                subTitleUrl = subTitleUrl.replace(extension, ".srt");
                            } else {
                                subTitleUrl = subTitleUrl.replace(containerExtension, "srt");
                            }
                            Log.e("subTitleUrl", subTitleUrl);

                        }
                    } catch (JSONException e) {
                        // On malformed JSON only a toast is shown; initView is skipped, so the
                        // views keep their layout defaults.
                        runOnUiThread(() -> {
                            Toast.makeText(getBaseContext(), getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        });
                        return;
                    }

                    // The spinner is hidden and the views are filled on the UI thread, after every
                    // field has been set.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        initView();
                    });
                }).start();
            }

            @Override
            public void onError(Object result) {
                // A failed request hides the spinner without calling initView.
                Toast.makeText(getBaseContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void initView() {
        if (cover != null && !cover.isEmpty()) {
            // The no_poster drawable is the placeholder for the network image; the remaining two
            // arguments are passed through unchanged.
            Utils.setNetworkImage(ivMovie, cover, R.drawable.no_poster, 3, "MOVIE_DETAIL");
        } else {
            ivMovie.setScaleType(ImageView.ScaleType.FIT_XY);
            ivMovie.setBackgroundResource(R.drawable.no_poster);
        }

        // The backdrop uses the first backdrop path, then the cover; with neither, ivBack keeps
        // its layout image.
        if (backDropPathList != null && backDropPathList.size() > 0) {
            Utils.setNetworkImage(ivBack, backDropPathList.get(0), R.drawable.single_transparent, 3, "MOVIE_DETAIL");
        } else if (cover != null && !cover.isEmpty()) {
            Utils.setNetworkImage(ivBack, cover, R.drawable.single_transparent, 3, "MOVIE_DETAIL");
        }

        // Each text shows the N_A string when the value is null, empty, the literal "null", or
        // already equal to N_A, ignoring case.
        tvMovieName.setText(movieName != null && !movieName.isEmpty() && !movieName.equalsIgnoreCase("null") && !movieName.equalsIgnoreCase(getString(R.string.N_A)) ? movieName : getString(R.string.N_A));
        tvDirector.setText(director != null && !director.isEmpty() && !director.equalsIgnoreCase("null") && !director.equalsIgnoreCase(getString(R.string.N_A)) ? director : getString(R.string.N_A));
        tvReleasedDate.setText(releasedDate != null && !releasedDate.isEmpty() && !releasedDate.equalsIgnoreCase("null") && !releasedDate.equalsIgnoreCase(getString(R.string.N_A)) ? releasedDate : getString(R.string.N_A));
        tvDuration.setText(duration != null && !duration.isEmpty() && !duration.equalsIgnoreCase("null") && !duration.equalsIgnoreCase(getString(R.string.N_A)) ? duration : getString(R.string.N_A));
        tvGenre.setText(genre != null && !genre.isEmpty() && !genre.equalsIgnoreCase("null") && !genre.equalsIgnoreCase(getString(R.string.N_A)) ? genre : getString(R.string.N_A));
        tvCast.setText(cast != null && !cast.isEmpty() && !cast.equalsIgnoreCase("null") && !cast.equalsIgnoreCase(getString(R.string.N_A)) ? cast : getString(R.string.N_A));
        // The value is halved for the bar, so a rating of 7.4 shows as 3.7.
        ratingBar.setRating((float) (rating / 2));

        // Only the "remove" label is set here; a movie not in the list keeps the layout's label.
        if (AppConstants.FAVORITE_MOVIE_ARRAY.contains(vod_id)) {
            btnAddFavorite.setText(getString(R.string.remove_from_favorite));
        }

        // The description has no empty check and falls back to "" rather than N_A.
        tvDescription.setText(description != null && !description.equalsIgnoreCase("null") && !description.equalsIgnoreCase(getString(R.string.N_A)) ? description : "");
    }

    private void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnWatchTrailer.setOnClickListener(this);
        btnAddFavorite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ID_BTN_PLAY) {

            // With no external players registered, Play opens the built-in player directly,
            // without a popup.
            if (AppConstants.ADDED_EXTERNAL_PLAYER_LIST.size() == 0) {
                Intent playerIntent;
                // A stored value of "1" selects ExoPlayerActivity and "0" selects
                // IjkPlayerActivity; anything else, including the default "2", selects
                // VlcPlayerActivity. The stored value must parse as an integer.
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                    playerIntent = new Intent(v.getContext(), ExoPlayerActivity.class);
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                    playerIntent = new Intent(v.getContext(), IjkPlayerActivity.class);
                } else {
                    playerIntent = new Intent(v.getContext(), VlcPlayerActivity.class);
                }

                playerIntent.putExtra("streamUrl", streamUrl);
                playerIntent.putExtra("subTitleUrl", subTitleUrl);
                playerIntent.putExtra("videoName", movieName);
                // The index is forwarded from the launching intent and defaults to 0.
                playerIntent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex", 0));
                startActivity(playerIntent);
            } else {
                // The built-in player entry comes first, followed by one entry per registered
                // external player name.
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                PopupMenu popup = new PopupMenu(ctw, v);
                popup.getMenu().add(getString(R.string.play_with) + " " + getString(R.string.built_in_player));
                for (String s : AppConstants.ADDED_EXTERNAL_PLAYER_LIST) {
                    popup.getMenu().add(getString(R.string.play_with) + " " + s);
                }

                popup.setOnMenuItemClickListener(item -> {
                    // The choice is recovered by stripping every "play_with " prefix from the item
                    // title and comparing what remains.
                    if (item.getTitle().toString().replace(getString(R.string.play_with) + " ", "").equals(getString(R.string.built_in_player))) {
                        Intent playerIntent;
                        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 1) {
                            playerIntent = new Intent(v.getContext(), ExoPlayerActivity.class);
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "2")) == 0) {
                            playerIntent = new Intent(v.getContext(), IjkPlayerActivity.class);
                        } else {
                            playerIntent = new Intent(v.getContext(), VlcPlayerActivity.class);
                        }
                        playerIntent.putExtra("streamUrl", streamUrl);
                        playerIntent.putExtra("subTitleUrl", subTitleUrl);
                        playerIntent.putExtra("videoName", movieName);
                        playerIntent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex", 0));
                        startActivity(playerIntent);
                        return true;
                    } else {
                        String playerName = item.getTitle().toString().replace(getString(R.string.play_with) + " ", "");

                        // Find the installed video player whose label matches the chosen entry
                        PackageManager packageManager = getPackageManager();
                        Intent testIntent = new Intent(Intent.ACTION_VIEW);
                        String type = "video/*";
                        String path = "content://media/internal/video/media";
                        testIntent.setDataAndType(Uri.fromFile(new File(path)), type);
                        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
                        for (int q = 0; q < list.size(); q++) {
                            if (list.get(q).loadLabel(packageManager).toString().equals(playerName)) {
                                // Only launches through an external player are recorded in the
                                // seen list here, and each id is added once.
                                if (!AppConstants.MOVIE_EVER_SEEN_LIST.contains(vod_id)) {
                                    AppConstants.MOVIE_EVER_SEEN_LIST.add(vod_id);
                                }
                                Intent i = packageManager.getLaunchIntentForPackage(list.get(q).activityInfo.packageName);
                                // A player with no launcher entry has no launch intent; the intent
                                // built below names the matched activity itself.
                                if (i == null) {
                                    i = new Intent();
                                }
                                i.setAction(Intent.ACTION_VIEW);
                                // Setting the component sends the intent to the matched activity,
                                // whatever activity the launch intent named.
                                i.setComponent(new ComponentName(list.get(q).activityInfo.packageName, list.get(q).activityInfo.name));
                                i.setData(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                                startActivity(i);
                                return true;
                            }
                        }
                    }
                    // The click counts as handled even when no installed player matched, and in
                    // that case nothing is launched.
                    return true;
                });
                popup.show();
            }
        } else if (v.getId() == R.id.ID_BTN_WATCH_TRAILER) {
            Intent intent = new Intent(this, YoutubeActivity.class);
            // The trailer link goes under the "streamUrl" key; it is null if the response had no
            // info object.
            intent.putExtra("streamUrl", youtubeTrailer);
            Log.e("youtubeTrailer=", youtubeTrailer);
            startActivity(intent);
        } else if (v.getId() == R.id.ID_BTN_ADD_TO_FAVORITE) {
            // The tap toggles membership in the shared favorite list, and the button label follows
            // the new state.
            if (!AppConstants.FAVORITE_MOVIE_ARRAY.contains(vod_id)) {
                AppConstants.FAVORITE_MOVIE_ARRAY.add(vod_id);
                btnAddFavorite.setText(getString(R.string.remove_from_favorite));
            } else {
                AppConstants.FAVORITE_MOVIE_ARRAY.remove(vod_id);
                btnAddFavorite.setText(getString(R.string.add_to_favorite));
            }
        }
    }
}
