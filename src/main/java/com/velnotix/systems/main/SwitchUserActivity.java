/*
 * Lists the saved accounts from AppConstants.OPTIMIZED_USER_INFOS_LIST as cards, two per row, and
 * rebuilds them on every resume. Tapping a card, or choosing login from its long-press menu,
 * empties the shared category lists and opens a splash screen in a fresh task, passing that
 * account's fields as extras. The edit and delete menu items change the shared list, save the
 * whole list as JSON under "optimized_user_infos" and rebuild the rows. The background and logo
 * come from the stored skin index and from images cached in Utils. Leaving by back takes two
 * presses within two seconds.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

public class SwitchUserActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnLongClickListener {

    ImageView ivAddUser;
    LinearLayout llMain;
    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable; while it is
     * true, the next back press finishes normally.
     */
    boolean doubleBackToExitPressedOnce=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_user);

        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Must run before setEventListener, which attaches listeners to the ivAddUser view that
        // this call looks up.
        initControl();

        setEventListener();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources and strings are resolved through the context that LocaleHelper.onAttach
        // returns in place of the plain base context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase ));
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

        // The Handler is created on the UI thread, so the reset runs there. For example, presses
        // at 0 s and 1.5 s exit, but a press at 2.5 s only shows the toast again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here means an account added in AddUserActivity shows up when the user comes
        // back.
        setAccountData();
    }

    private void initControl() {
        ivAddUser = findViewById(R.id.ID_IMG_ADD_USER);
        llMain = findViewById(R.id.ID_LL_MAIN);

        // Init background
        ImageView ivBackground = findViewById(R.id.ID_IMG_BACKGROUND);

        // The skin index is stored as a string and parsed, so a non-numeric value would throw. For
        // index 0 the drawable is set first, but a cached bitmap in the chain below still replaces
        // it.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 0) {
            ivBackground.setBackgroundResource(R.drawable.background);
        }

        // Index 4 (also the default when nothing is stored) uses a plain colour. Every other index
        // uses the cached bitmap, else the cached GIF, else the layout's default.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 4) {
            ivBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        } else if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            GifImageView gif = findViewById(R.id.ID_GIF_BACKGROUND);
            gif.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gif = findViewById(R.id.ID_GIF_BACKGROUND);
            gif.setVisibility(View.VISIBLE);
            gif.setBytes(Utils.gifBackground);
            // On Fire Stick the GIF bytes are loaded but animation is never started, so only a
            // still frame shows.
            if (!Utils.bIsFireStick)
                gif.startAnimation();
        }

        // A cached bitmap logo takes precedence over a GIF logo. With neither cached, the layout's
        // logo stays as it is.
        if (Utils.bitmapLogo != null) {
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.GONE);
            if (ivLogo != null)
                ivLogo.setImageDrawable(Utils.bitmapLogo);
        } else if (Utils.gifLogo != null) {
            ImageView iv = findViewById(R.id.ID_IMG_LOGO);
            iv.setVisibility(View.GONE);
            GifImageView gif = findViewById(R.id.ID_GIF_IMG_LOGO);
            gif.setVisibility(View.VISIBLE);
            gif.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick)
                gif.startAnimation();
        }
    }

    private void setEventListener() {
        ivAddUser.setOnClickListener(this);
        ivAddUser.setOnFocusChangeListener(this);
    }

    private void setAccountData() {
        // Cleared first so that repeated calls replace the rows instead of appending duplicates.
        llMain.removeAllViews();
        // Accounts are laid out two per row
        for (int i = 0; i < AppConstants.OPTIMIZED_USER_INFOS_LIST.size(); i ++) {
            View childView = LayoutInflater.from(this).inflate(R.layout.account_item, null);
            ((TextView)childView.findViewById(R.id.ID_TEXT_NAME)).setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).name);
            ((TextView)childView.findViewById(R.id.ID_TEXT_USER_NAME)).setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).username);
            ((TextView)childView.findViewById(R.id.ID_TEXT_SERVER_URL)).setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).serverUrl);

            // Zero width with weight 1 makes both cells split the row equally, whatever their
            // content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            childView.setLayoutParams(layoutParams);
            // The tag is the list element itself. onClick and onLongClick read it back, so edits
            // made through the tag change the entry in the shared list.
            childView.setTag(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i));

            childView.setOnFocusChangeListener(this);
            childView.setOnClickListener(this);
            childView.setOnLongClickListener(this);

            // Moves to the account that fills the right-hand cell of this row.
            i ++;
            View nextView = null;
            if (i < AppConstants.OPTIMIZED_USER_INFOS_LIST.size()) {
                nextView = LayoutInflater.from(this).inflate(R.layout.account_item, null);
                ((TextView)nextView.findViewById(R.id.ID_TEXT_NAME)).setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).name);
                ((TextView)nextView.findViewById(R.id.ID_TEXT_USER_NAME)).setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).username);
                ((TextView)nextView.findViewById(R.id.ID_TEXT_SERVER_URL)).setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).serverUrl);
                nextView.setTag(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i));
                nextView.setOnFocusChangeListener(this);
                nextView.setOnClickListener(this);
                nextView.setOnLongClickListener(this);
            } else {
                // Placeholder keeps the single last item at half width
                nextView = new View(this);
            }

            LinearLayout.LayoutParams nextLayoutParams = new LinearLayout.LayoutParams (0, LinearLayout.LayoutParams.WRAP_CONTENT);
            nextLayoutParams.weight = 1;
            // The right-hand cell is offset by twice margin_20dp, which sets the gap between the
            // two cards.
            nextLayoutParams.setMarginStart(2 * getResources().getDimensionPixelOffset(R.dimen.margin_20dp));
            nextView.setLayoutParams(nextLayoutParams);
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.margin_20dp), getResources().getDimensionPixelOffset(R.dimen.margin_7dp),getResources().getDimensionPixelOffset( R.dimen.margin_20dp), getResources().getDimensionPixelOffset(R.dimen.margin_7dp));
            // With clipping turned off, a card scaled up on focus can draw past the row's bounds
            // instead of being cut off.
            linearLayout.setClipChildren(false);
            linearLayout.setClipToPadding(false);
            linearLayout.setLayoutParams(rowLayoutParams);
            linearLayout.addView(childView);
            linearLayout.addView(nextView);

            llMain.addView(linearLayout);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add button and views tagged with an account act on click; any other view is
        // ignored.
        if (view == ivAddUser) {
            startActivity(new Intent(this, AddUserActivity.class));
        } else if (view.getTag() != null && (view.getTag() instanceof OptimizedUserInfo)) {
            OptimizedUserInfo optimizedUserInfo = (OptimizedUserInfo)view.getTag();

            Intent intent;

            // Television devices get the Leanback splash, and all others get the regular one.
            if (Utils.checkIsTelevision(this)) {
                intent = new Intent(this, LeanbackSplashActivity.class);
            } else {
                intent = new Intent(this, SplashActivity.class);
            }

            // Empties the shared category lists so data from the previously used account does not
            // remain in them.
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            AppConstants.MOVIE_CATEGORY_LIST.clear();
            AppConstants.SERIES_CATEGORY_LIST.clear();
            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();

            // Starts the splash as the root of a new task and clears the existing task, including
            // this screen, so back does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("username", optimizedUserInfo.username);
            intent.putExtra("password", optimizedUserInfo.password);
            intent.putExtra("security_code", optimizedUserInfo.code);
            intent.putExtra("server_url", optimizedUserInfo.serverUrl);

            startActivity(intent);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focused views grow, the add button to 1.2x and the cards to 1.05x, over 200 ms. Losing
        // focus returns them to normal size.
        if (hasFocus) {
            if (view == ivAddUser) {
                view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200);
            } else {
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200);
            }
        }else{
            view.animate().scaleX(1f).scaleY(1f).setDuration(200);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only account cards get the menu. Returning false for other views leaves the long press
        // unconsumed.
        if (view.getTag() != null && (view.getTag() instanceof OptimizedUserInfo)) {
            final OptimizedUserInfo optimizedUserInfo = (OptimizedUserInfo)view.getTag();

            ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.PopupMenuStyle );
            // Wrapping the context applies PopupMenuStyle to this popup only.
            PopupMenu popup = new PopupMenu(ctw, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                // Login from the menu mirrors onClick, emptying the cached category lists too.
                if (item.getItemId() == R.id.ID_MENU_LOGIN) {
                    Intent intent;

                    AppConstants.CHANNEL_CATEGORY_LIST.clear();
                    AppConstants.MOVIE_CATEGORY_LIST.clear();
                    AppConstants.SERIES_CATEGORY_LIST.clear();
                    AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();

                    if (Utils.checkIsTelevision(SwitchUserActivity.this)) {
                        intent = new Intent(SwitchUserActivity.this, LeanbackSplashActivity.class);
                    } else {
                        intent = new Intent(SwitchUserActivity.this, SplashActivity.class);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("username", optimizedUserInfo.username);
                    intent.putExtra("password", optimizedUserInfo.password);
                    intent.putExtra("security_code", optimizedUserInfo.code);
                    intent.putExtra("server_url", optimizedUserInfo.serverUrl);

                    startActivity(intent);
                } else if (item.getItemId() == R.id.ID_MENU_EDIT) {
                    // Opens a dialog with the account's current values filled in.
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.account_edit_dialog, null, false);
                    final Dialog dialog = new Dialog(SwitchUserActivity.this, R.style.Theme_CustomDialog);
                    dialog.setContentView(popupView);

                    EditText etName = popupView.findViewById(R.id.ID_EDIT_NAME);
                    EditText etUserName = popupView.findViewById(R.id.ID_EDIT_USERNAME);
                    EditText etPassword = popupView.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText etCode = popupView.findViewById(R.id.ID_EDIT_CODE);
                    EditText etServerUrl = popupView.findViewById(R.id.ID_EDIT_SERVER_URL);

                    etName.setText(optimizedUserInfo.name);
                    etUserName.setText(optimizedUserInfo.username);
                    etPassword.setText(optimizedUserInfo.password);
                    etCode.setText(optimizedUserInfo.code);
                    etServerUrl.setText(optimizedUserInfo.serverUrl);

                    TextView btnSave = popupView.findViewById(R.id.ID_BTN_SAVE);
                    TextView btnClose = popupView.findViewById(R.id.ID_BTN_CLOSE);

                    // Writes the fields into the tagged object, which is the list element itself.
                    // Serializing the whole list then saves the edit together with the untouched
                    // accounts.
                    btnSave.setOnClickListener(view1 -> {
                        optimizedUserInfo.name = etName.getText().toString();
                        optimizedUserInfo.username = etUserName.getText().toString();
                        optimizedUserInfo.password = etPassword.getText().toString();
                        optimizedUserInfo.code = etCode.getText().toString();
                        optimizedUserInfo.serverUrl = etServerUrl.getText().toString();

                        Utils.setSharePreferenceValue(SwitchUserActivity.this, "optimized_user_infos", new Gson().toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST));

                        setAccountData();
                        setAccountData();
                        dialog.dismiss();
                    });

                    btnClose.setOnClickListener(view1 -> dialog.dismiss());

                    dialog.show();
                } else if (item.getItemId() == R.id.ID_MENU_DELETE) {
                    // Removes the first entry equal to the tagged account. The break right after
                    // removal keeps the for-each loop from stepping over a list it has just
                    // changed.
                    for (OptimizedUserInfo value : AppConstants.OPTIMIZED_USER_INFOS_LIST) {
                        if (value.equals(optimizedUserInfo)) {
                            AppConstants.OPTIMIZED_USER_INFOS_LIST.remove(value);
                            break;
                        }
                    }

                    // Saves the shortened list before the rows are rebuilt, so the stored copy
                    // matches what is shown.
                    Utils.setSharePreferenceValue(this, "optimized_user_infos", new Gson().toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST));
                    setAccountData();
                }
                // Marks every menu selection as handled.
                return true;
            });

            popup.show();

            // Consuming the long press stops a click on the same card from also firing after the
            // menu opens.
            return true;
        }

        return false;
    }
}
