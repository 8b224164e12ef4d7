/*
 * Help screen: shows the help layout under a toolbar titled with the help string, and its up arrow
 * closes the screen.
 */
package cn.lantavex.bu4g;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's name, version and what it is for.
 */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.help);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up returns to whichever screen opened this one by finishing, rather than by navigating
        // to a parent.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
