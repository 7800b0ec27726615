/*
 * Full-screen page with a titled back bar, whose container is filled with ContactUsFragment on
 * first creation.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;

import com.mojoxing.light.R;
import com.aldanix.nav.feature.fragment.ContactUsFragment;
import com.aldanix.nav.widget.CommTitleBarView;

import app.main.FullscreenActivity;

/**
 * 联系我们页面，内容由 ContactUsFragment 提供
 */
public class ContactUsActivity extends FullscreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        CommTitleBarView titleBar = findViewById(R.id.comm_title_bar);
        titleBar.setTitle("联系我们");
        // The back arrow just finishes the activity.
        titleBar.setOnBackClickListener(v -> finish());
        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Tagged so the fragment can later be found by that name.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, new ContactUsFragment(), "ContactUsFragment")
                    .commit();
        }
    }
}
