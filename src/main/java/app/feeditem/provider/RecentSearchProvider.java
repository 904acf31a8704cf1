/*
 * Stores and serves recent search queries through the platform's search suggestions provider.
 */
package app.feeditem.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches offered as suggestions, under the authority the list saves them to. */
public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.donate.funds.search.suggestion.provider";

    public RecentSearchProvider() {
        // DATABASE_MODE_QUERIES keeps only the query line, so code that saves searches must use
        // the same authority and mode.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
