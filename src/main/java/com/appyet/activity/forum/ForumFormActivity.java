/*
 * Base of the forum forms: a subclass calls setUpForm from onCreate with its layout, its title and
 * the ids of its required fields, and implements prepare. Send checks the required fields, takes
 * the call from prepare, and disables itself while that call runs in a BackgroundTask.
 */
package com.appyet.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.donate.funds.search.R;

import java.util.concurrent.Callable;

import app.core.common.BackgroundTask;
import app.core.service.ForumRepository;
import app.core.util.ErrorLogger;

/**
 * A form sent to the forum server: Send refuses an empty required field, then runs the call off
 * the main thread. When the server agrees the screen closes with result 1; otherwise it stays and
 * shows the server's message.
 */
public abstract class ForumFormActivity extends ForumActivity {
    /**
     * Checked in the order given to setUpForm; only the first empty field gets the error and the
     * focus.
     */
    private int[] requiredIds;

    protected void setUpForm(int layoutId, int titleId, int... requiredIds) {
        setUpScreen(layoutId, getString(titleId));
        this.requiredIds = requiredIds;
        findViewById(R.id.send).setOnClickListener(v -> send());
    }

    /**
     * The id must name an EditText in the layout, or the cast throws.
     */
    protected String text(int fieldId) {
        return ((EditText) findViewById(fieldId)).getText().toString();
    }

    /** Reads the fields on the main thread and returns the server call to run with them. */
    protected abstract Callable<ForumRepository.ActionResult> prepare();

    private void send() {
        for (int id : requiredIds) {
            // Because of trim, a field holding only spaces counts as empty.
            if (text(id).trim().isEmpty()) {
                EditText field = findViewById(id);
                field.setError(getString(R.string.field_required));
                field.requestFocus();
                return;
            }
        }
        // prepare runs here on the main thread, so the views are read before the task starts and
        // the call uses only the captured strings.
        Callable<ForumRepository.ActionResult> call = prepare();
        View sendButton = findViewById(R.id.send);
        View progress = findViewById(R.id.progress);
        // Send stays disabled until onPostExecute, so a second tap cannot start a second call.
        sendButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new BackgroundTask<Void, Void, ForumRepository.ActionResult>() {
            @Override
            public ForumRepository.ActionResult doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumRepository.ActionResult result) {
                sendButton.setEnabled(true);
                progress.setVisibility(View.GONE);
                if (result != null && result.success) {
                    // RESULT_FIRST_USER is 1, so the caller can tell a finished action from a
                    // cancelled screen (0).
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                    Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
