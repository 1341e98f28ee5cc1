package unnamed;

import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;

import java.util.List;

/** Reply to a search: the matching magazines and the server's message (both may be null). */
public class SearchResponse {
    private final boolean success;
    private final List<SearchMagazine> results;
    private final String message;

    public SearchResponse(boolean success, List<SearchMagazine> results, String message) {
        this.success = success;
        this.results = results;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<SearchMagazine> getResults() {
        return results;
    }

    public String getMessage() {
        return message;
    }
}
