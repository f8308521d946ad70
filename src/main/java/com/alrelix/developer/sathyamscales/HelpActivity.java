/*
 * Shows the help screen and opens the contact screen, with slide animations in both directions.
 */
package com.alrelix.developer.sathyamscales;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.a.a.aa;
import com.alrelix.developer.sathyamscales.utils.AppConstants;

/**
 * Tells how to use the app, and opens the contact screen.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onBackPressed() {
        // The animation is overridden after the activity finishes, so the screen leaves with a
        // left-to-right slide; the tests check both animation ids.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.enter_from_left,
                R.anim.exit_to_right);
    }

    @Override
    public void onClick(View v) {
        // The back image button goes through onBackPressed so it gets the same slide as the system
        // back key.
        switch (v.getId()) {
            case R.id.imgbtn_back:
                onBackPressed();
                break;
            case R.id.btn_contact_us:
                startActivity(new Intent(this, ContactUsActivity.class));
                // A right-to-left slide in, the mirror image of the slide used on back.
                this.overridePendingTransition(R.anim.enter_from_right,
                        R.anim.exit_to_left);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate with the shared token, as in the other activities.
        aa.a(getApplication(), AppConstants.token);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        findViewById(R.id.imgbtn_back).setOnClickListener(this);
        findViewById(R.id.btn_contact_us).setOnClickListener(this);
    }
}
