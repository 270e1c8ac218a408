/*
 * Shows two stored messages, one from the user info and one from the security info, and closes
 * when the back text is tapped.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

/**
 * The provider's messages: the panel's user_info message and the activation service's message.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        initControl();
        setEventListener();
    }

    /**
     * Both texts are read from Utils.userInfo and Utils.securityInfo as they stand when the screen
     * opens.
     */
    private void initControl() {
        ((TextView) findViewById(R.id.ID_TEXT_USER_MESSAGE)).setText(Utils.userInfo.message);
        ((TextView) findViewById(R.id.ID_TEXT_SERVICE_MESSAGE)).setText(Utils.securityInfo.message);
    }

    private void setEventListener() {
        findViewById(R.id.ID_TEXT_BACK).setOnClickListener(v -> finish());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
