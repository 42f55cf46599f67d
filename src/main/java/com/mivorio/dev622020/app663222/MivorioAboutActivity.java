package com.mivorio.dev622020.app663222;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {
        protected Toolbar toolbar;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.about_layout);

            // The toolbar is optional; without it, any action bar used below comes from the theme.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                // Enables the up arrow, whose click arrives in onOptionsItemSelected as
                // android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The title resource is a format string that is filled with the app name.
                actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
            }

            TextView tempTextView;
            if ((tempTextView = (TextView) findViewById(R.id.app_version)) != null) {
                // The version text goes through Html.fromHtml, so markup in the resource or the
                // version string is rendered.
                tempTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getAppVersion(this))));
            }
            if ((tempTextView = (TextView) findViewById(R.id.app_developer)) != null) {
                // The developer name is wrapped in bold tags and rendered as HTML, and the line is
                // made visible explicitly.
                tempTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
                tempTextView.setVisibility(View.VISIBLE);
            }
            if ((tempTextView = (TextView) findViewById(R.id.build_version)) != null) {
                tempTextView.setText(getString(R.string.about_dialog_build_version,"5.0.8/428"));
            }
            if ((tempTextView = (TextView) findViewById(R.id.copyright)) != null) {
                tempTextView.setText(getString(R.string.about_dialog_copyright,"2017"));
            }
            // The analytics notice and the branding sections below are hidden; only the separator
            // is shown.
            View tempView = findViewById(R.id.analytics_notice);
            if (tempView != null) {
                tempView.setVisibility(View.GONE);
            }

            tempView = findViewById(R.id.about_separator);
            if (tempView != null) {
                tempView.setVisibility(View.VISIBLE);
            }
            tempView = findViewById(R.id.about_mivorio);
            if (tempView != null) {
                tempView.setVisibility(View.GONE);
            }

            tempView = findViewById(R.id.mivorio_logo);
            if (tempView != null) {
                tempView.setVisibility(View.GONE);
            }
            tempView = findViewById(R.id.mivorio_banner);
            if (tempView != null) {
                tempView.setVisibility(View.GONE);
            }

            tempTextView = (TextView) findViewById(R.id.custom_text);
            if (tempTextView != null) {
                tempTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    // Up closes this screen and returns to whatever started it; the call still
                    // falls through to super.
                    finish();
                    break;
                }
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
    }
