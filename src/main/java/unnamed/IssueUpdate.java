package unnamed;

/**
 * Told by an Issue to its observers when its download state changed: a file of a page arrived
 * (Thumbnail, Overlay, Pdf, with that page's zero-based index) or the download started, stopped,
 * failed a file or was deleted (State, no page index).
 */
public class IssueUpdate {

    public enum Type { Thumbnail, Overlay, Pdf, State }

    private final Issue issue;
    private final Type type;
    private final Integer pageIndex;

    public IssueUpdate(Issue issue, Type type, Integer pageIndex) {
        this.issue = issue;
        this.type = type;
        this.pageIndex = pageIndex;
    }

    public Issue getIssue() { return issue; }
    public Type getType() { return type; }
    public Integer getPageIndex() { return pageIndex; }
}
