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

        k().g(true);
        k().f(true);
        k().d(true);
        k().b(ThemeUtils.getActivityGap(viewRC.this) + "Remote Control");
        k().a((CharSequence) null);

        FragmentTransaction mFragmentTransaction = g().a();
        mFragmentTransaction.b(android.R.id.content, RemoteServersFragment.newInstance(""), "Remote Control Saved");
        mFragmentTransaction.a();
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
