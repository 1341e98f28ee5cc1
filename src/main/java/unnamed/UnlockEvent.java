/*
 * Carries to UnlockManager's observers the kind of issue or subscription unlock that happened and,
 * optionally, the magazine involved; the one-argument constructor leaves the magazine null.
 */
package unnamed;

import com.valnomex.whitelabel.managers.store.model.Magazine;

public class UnlockEvent {
    public enum UnlockType {
        PayedIssueUnlocked,
        FreeIssueUnlocked,
        PendingIssueUnlocked,
        IssueAlreadyUnlocked,
        PayedSubscriptionUnlocked,
        PendingSubscriptionUnlocked
    }

    private UnlockType type;
    private Magazine issue;

    public UnlockEvent(UnlockType type) {
        this.type = type;
        this.issue = null;
    }

    public UnlockEvent(UnlockType type, Magazine issue) {
        this.type = type;
        this.issue = issue;
    }

    public UnlockType getType() {
        return type;
    }

    public Magazine getIssue() {
        return issue;
    }
}
