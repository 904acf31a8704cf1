/*
 * Compose screen for a new topic on forum_compose with only the subject required, so the body may
 * be empty.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.donate.funds.search.R;

import java.util.concurrent.Callable;

import app.core.service.ForumRepository;

/** Posts a new topic to a forum (ARG_MODULE_ID, ARG_FORUM_ID); its subject must be given. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_compose, R.string.new_topic, R.id.subject);
    }

    @Override
    protected Callable<ForumRepository.ActionResult> prepare() {
        // Read at send time; without ARG_FORUM_ID this is null and is passed on as such.
        String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        String subject = text(R.id.subject);
        String body = text(R.id.body);
        return () -> appContext.forumManager.newTopic(moduleId, forumId, subject, body);
    }
}
