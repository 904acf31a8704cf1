/*
 * Gives the forum screens a shared setup: setUpScreen reads the module id from the intent,
 * inflates the layout and makes its toolbar the action bar, whose up arrow closes the screen.
 * Subclasses must call setUpScreen in onCreate before using appContext or moduleId.
 */
package com.appyet.activity.forum;

import android.graphics.Color;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.donate.funds.search.R;

/** A forum screen of its own, for the module given as ARG_MODULE_ID: a toolbar in the theme's colour whose arrow goes back. */
public class ForumActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    protected void setUpScreen(int layoutId, CharSequence title) {
        appContext = (ApplicationContext) getApplicationContext();
        // A missing ARG_MODULE_ID gives 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Color.parseColor throws IllegalArgumentException if the theme's colour string is not in
        // a form it reads, such as #RRGGBB.
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
