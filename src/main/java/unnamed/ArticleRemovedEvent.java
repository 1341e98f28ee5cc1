package unnamed;

/** Told by an Issue to its observers when its articles were cleared. */
public class ArticleRemovedEvent {

    private final String issueId;

    public ArticleRemovedEvent(String issueId) {
        this.issueId = issueId;
    }

    public String getIssueId() { return issueId; }
}
