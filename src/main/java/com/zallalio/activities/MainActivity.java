/*
 * Hosts CheckFragment in the window's content area. When the app is opened by a plain-text share,
 * it first stores the shared text in the MyPrefs preferences under nameKey.
 */
package com.zallalio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zallalio.fragments.CheckFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, and the fragment manager
        // restores its existing fragment, so adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
                // commit() writes synchronously, so the value is saved before the fragment is
                // added below.
                getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                        .putString("nameKey", intent.getStringExtra(Intent.EXTRA_TEXT)).commit();
            }
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CheckFragment()).commit();
        }
    }
}
