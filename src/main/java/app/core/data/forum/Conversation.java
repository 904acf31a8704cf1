/*
 * Holds one private conversation as read from the server, keeping its participants as the server's
 * raw nested struct.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation. */
public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date lastPostDate;
    /** The server's struct: user id -> struct with "username" (base64, byte[]) and "icon_url". */
    public HashMap<String, Object> participants;
}
