/*
 * Shows RemoteServersFragment, created with an empty argument and the tag Remote Control Saved, as
 * the whole content of a themed activity titled Remote Control.
 */
package com.seldetra.serversultimate.views;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.serversultimate.classes.ThemeUtils;

public class viewRC extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(viewRC.this);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(viewRC.this) + "Remote Control");
        getSupportActionBar().setSubtitle(null);

        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(android.R.id.content, RemoteServersFragment.newInstance(""), "Remote Control Saved");
        mFragmentTransaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home button uses the normal back handling, which closes this activity.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
