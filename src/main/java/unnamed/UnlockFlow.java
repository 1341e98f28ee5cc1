/*
 * Unlocks either one magazine issue or a subscription and reports the outcome through abstract
 * hooks that a subclass implements. unlock makes sure the work runs on the main thread. An issue
 * that is already unlocked is reported at once, a free issue is unlocked through ApiClient, and
 * paid items start a PurchaseFlow whose boolean result becomes an UnlockEvent. While a purchase is
 * running, the host activity must route activity results through handleActivityResult.
 */
package unnamed;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import org.androidannotations.api.UiThreadExecutor;

public abstract class UnlockFlow {

    /**
     * Each constructor sets one of these two fields and leaves the other null.
     */
    private final Magazine magazine;
    private final Subscription subscription;

    public UnlockFlow(Magazine magazine) {
        this.magazine = magazine;
        this.subscription = null;
    }

    public UnlockFlow(Subscription subscription) {
        this.magazine = null;
        this.subscription = subscription;
    }

    /**
     * Set while a purchase runs and cleared in its callback; handleActivityResult works only while
     * it is set.
     */
    private PurchaseFlow purchaseFlow;

    /**
     * The progress indicator is shown after the request is sent and hidden in the reply. Success
     * sends a FreeIssueUnlocked event, and failure shows a message and sends null.
     */
    private void unlockFreeIssue(final Magazine magazine) {
        ApiClient.unlockFreeIssue(new ValueCallback<Boolean>() {
            @Override
            public void onValue(Boolean isSuccessful) {
                showProgress(false, null);

                if (isSuccessful) {
                    GoogleAnalyticsManager.getInstance().sendAll(
                            new HitBuilders.EventBuilder("Unlocked Magazine", "Free")
                                    .setLabel(magazine.getTitle()).build());
                    onUnlockResult(new UnlockEvent(UnlockEvent.UnlockType.FreeIssueUnlocked, magazine));
                } else {
                    showMessage(R.string.alert_purchase_failed_to_unlock_product);
                    onUnlockResult(null);
                }
            }
        }, magazine.getValnomexId());

        showProgress(true, R.string.unlocking_issue);
    }

    private void unlockInternal(final BaseActivity activity) {
        if (this.magazine != null) {
            if (this.magazine.isUnlocked()) {
                onUnlockResult(new UnlockEvent(UnlockEvent.UnlockType.IssueAlreadyUnlocked, magazine));
            } else if (this.magazine.isFree()) {
                unlockFreeIssue(magazine);
            } else {
                purchaseFlow = new PurchaseFlow(new ValueCallback<Boolean>() {
                    @Override
                    public void onValue(Boolean isSuccessful) {
                        showProgress(false, null);
                        purchaseFlow = null;

                        if (isSuccessful) {
                            onUnlockResult(new UnlockEvent(UnlockEvent.UnlockType.PayedIssueUnlocked, magazine));
                        } else {
                            // A failed paid purchase reports an UnlockEvent with a null type
                            // rather than null itself.
                            onUnlockResult(new UnlockEvent(null));
                        }
                    }
                }, magazine.getSku(), magazine.getValnomexId(), magazine.getTitle(), magazine.getIssueKey());

                // When begin returns null it has already called the callback, so onUnlockResult
                // receives an UnlockEvent(null) and then null.
                Integer requestCode = purchaseFlow.begin(activity);
                if(requestCode == null){
                    onUnlockResult(null);
                }
            }
        } else if (subscription != null) {
            // The item title for analytics is built from the issue count, such as "12 issue
            // subscription".
            purchaseFlow = new PurchaseFlow(new ValueCallback<Boolean>() {
                @Override
                public void onValue(Boolean isSuccessful) {
                    showProgress(false, null);
                    purchaseFlow = null;

                    if (isSuccessful) {
                        onUnlockResult(new UnlockEvent(UnlockEvent.UnlockType.PayedSubscriptionUnlocked, null));
                    } else {
                        onUnlockResult(new UnlockEvent(null));
                    }
                }
            }, subscription.getSku(), subscription.getValnomexId(), subscription.getIssueCount() + " issue subscription");

            Integer requestCode = purchaseFlow.begin(activity);
            if(requestCode == null){
                onUnlockResult(null);
            }
        }
    }

    /**
     * Runs directly when called on the main looper thread, and otherwise posts to the UI thread
     * with no delay.
     */
    public void unlock(final BaseActivity activity) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            unlockInternal(activity);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    unlockInternal(activity);
                }
            }, 0L);
        }
    }

    public abstract void showMessage(Integer resId);

    public abstract void onUnlockResult(UnlockEvent unlockEvent);

    public abstract void showProgress(boolean shown, Integer resId);

    /**
     * True only when a purchase is active, the request code matches this flow's, and the flow
     * handled the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseFlow != null
                && purchaseFlow.getRequestCode() == requestCode
                && purchaseFlow.handleActivityResult(resultCode, data);
    }

}
