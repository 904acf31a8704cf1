/*
 * Compose screen for a private message: it reuses the forum_compose layout, shows its recipient
 * field and sends to that one recipient.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.donate.funds.search.R;

import java.util.Collections;
import java.util.concurrent.Callable;

import app.core.service.ForumRepository;

/** Sends a new private conversation in the forum module (ARG_MODULE_ID); recipient and subject must be given. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_compose, R.string.new_conversation, R.id.recipient, R.id.subject);
        // ForumNewTopicActivity uses the same layout; only this screen makes the recipient field
        // visible.
        findViewById(R.id.recipient).setVisibility(View.VISIBLE);
    }

    @Override
    protected Callable<ForumRepository.ActionResult> prepare() {
        // Only the recipient is trimmed; subject and body go as typed, and the list always holds
        // exactly this one name.
        String recipient = text(R.id.recipient).trim();
        String subject = text(R.id.subject);
        String body = text(R.id.body);
        return () -> appContext.forumManager.newConversation(moduleId, Collections.singletonList(recipient), subject, body);
    }
}
