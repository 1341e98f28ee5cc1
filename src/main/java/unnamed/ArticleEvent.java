package unnamed;

import java.util.List;

/** Told by an Issue to its observers when its articles and hotspots were loaded. */
public class ArticleEvent {

    private final String issueId;
    private final List<Hotspot> hotspots;

    public ArticleEvent(String issueId, List<Hotspot> hotspots) {
        this.issueId = issueId;
        this.hotspots = hotspots;
    }

    public String getIssueId() { return issueId; }
    public List<Hotspot> getHotspots() { return hotspots; }
}
