/*
 * Sign-in form with both fields required and the Send button relabelled as sign in.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;

import com.donate.funds.search.R;

import java.util.concurrent.Callable;

import app.core.service.ForumRepository;

/** Signs in to the forum module (ARG_MODULE_ID) with a user name and password, and keeps them for later starts. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.string.sign_in, R.id.user_name, R.id.password);
        ((Button) findViewById(R.id.send)).setText(R.string.sign_in);
    }

    @Override
    protected Callable<ForumRepository.ActionResult> prepare() {
        String user = text(R.id.user_name);
        String password = text(R.id.password);
        // The callable runs in the background task, so the credentials are saved off the main
        // thread and only after the server reports success; a failed sign-in keeps nothing.
        return () -> {
            ForumRepository.ActionResult result = appContext.forumManager.signIn(moduleId, user, password);
            // If signIn returned null this line throws, and ForumFormActivity logs it and shows
            // the standard error.
            if (result.success) {
                appContext.forumAuth.save(appContext.forumManager.getModule(moduleId), user, password);
            }
            return result;
        };
    }
}
