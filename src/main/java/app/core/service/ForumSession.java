/*
 * Holds the forum item and the conversation the user last opened, so the next screen and
 * ForumRepository.getSelectedTopicUrl can read them without passing them along.
 */
package app.core.service;

import app.core.data.forum.Conversation;
import app.core.data.forum.ForumItem;

/** What the user opened last, handed from a list to the screen that shows it. */
public class ForumSession {
    public ForumItem selectedItem;
    public Conversation selectedConversation;
}
