/*
 * Wraps the conversations of one fetched page.
 */
package app.core.data.forum;

import java.util.List;

/** One page of the user's conversations. */
public class ConversationList {
    public List<Conversation> conversations;
}
