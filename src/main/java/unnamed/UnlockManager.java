/*
 * Coordinates unlocking an issue or a subscription and reports the outcome to java.util.Observable
 * observers as UnlockEvent objects. Each unlock first retries the stored pending purchase
 * verifications on a background task. If one of them confirms the requested product, a
 * pending-unlock event is sent; otherwise an UnlockFlow is started for the product against the
 * current activity. The unlocking flag allows one unlock at a time, and activeUnlock receives
 * activity results while a flow runs.
 */
package unnamed;

import android.content.Intent;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;

import java.util.ArrayList;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public class UnlockManager  extends Observable{

    // Singleton implementation.
    private static UnlockManager instance;
    /**
     * The activity passed last is kept, so dialogs and purchase flows target the current screen.
     * The view notifier is set to null during construction and the previous one is put back
     * afterwards.
     */
    public static UnlockManager getInstance(BaseActivity activity) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new UnlockManager(activity);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        instance.activity = activity;

        return instance;
    }

    /**
     * May be null; the dialog helpers check it before every use.
     */
    private BaseActivity activity;

    private UnlockManager(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * True from the start of unlockIssue or unlockSubscription until its result arrives, and any
     * unlock requested in between is ignored; reset() clears it by hand.
     */
    private boolean unlocking = false;

    /**
     * Shows the activity dialog with no title and the resolved string, or with a null message when
     * no id is given. Flows also use it as their progress display.
     */
    private void showMessage(final Integer messageId) {
        if (activity != null) {
            activity.showDialog(null, messageId == null ? null : activity.getString(messageId));
        }
    }
    private void hideProgress() {
        if (activity != null) {
            activity.dismissDialog();
        }
    }

    public void reset() {
        unlocking = false;
    }

    /**
     * The flow in progress, cleared when it reports its result; onActivityResult forwards to it.
     */
    private UnlockFlow activeUnlock;
    /**
     * Does nothing while another unlock runs. If a stored verification for this magazine's product
     * succeeds, observers get PendingIssueUnlocked with the magazine and no flow starts. Otherwise
     * a new UnlockFlow runs, and its messages, progress and result pass through this manager.
     */
    public void unlockIssue(final Magazine magazine) {
        if (!unlocking) {
            unlocking = true;

            checkPendingVerifications(magazine.getProductId(), new ValueCallback<Boolean>() {
                @Override
                public void onValue(Boolean success) {
                    // The callback value is a Boolean and may be null, which counts as failure.
                    if (success != null && success) {
                        setChanged();
                        notifyObservers(new UnlockEvent(UnlockEvent.UnlockType.PendingIssueUnlocked, magazine));
                        unlocking = false;
                    } else {
                        activeUnlock = new UnlockFlow(magazine) {

                            @Override
                            public void showMessage(Integer messageId) {
                                if (activity != null) {
                                    activity.showMessage(messageId);
                                }
                            }

                            @Override
                            public void onUnlockResult(UnlockEvent event) {

                                // A null event notifies nobody but still ends the unlock, so a new
                                // unlock can begin.
                                if (event != null) {
                                    setChanged();
                                    notifyObservers(event);
                                }

                                unlocking = false;
                                activeUnlock = null;
                            }

                            @Override
                            public void showProgress(boolean show, Integer messageId) {
                                if (show) {
                                    UnlockManager.this.showMessage(messageId);
                                } else {
                                    UnlockManager.this.hideProgress();
                                }
                            }
                        };

                        activeUnlock.unlock(activity);
                    }
                }
            });
        }
    }

    /**
     * Follows the same steps as unlockIssue; a pending subscription unlock is reported without a
     * magazine.
     */
    public void unlockSubscription(final Subscription subscription) {
        if (!unlocking) {
            unlocking = true;

            checkPendingVerifications(subscription.getProductId(), new ValueCallback<Boolean>() {
                @Override
                public void onValue(Boolean success) {
                    if (success != null && success) {
                        setChanged();
                        notifyObservers(new UnlockEvent(UnlockEvent.UnlockType.PendingSubscriptionUnlocked, null));
                        unlocking = false;
                    } else {
                        activeUnlock = new UnlockFlow(subscription) {

                            @Override
                            public void showMessage(Integer messageId) {
                                if (activity != null) {
                                    activity.showMessage(messageId);
                                }
                            }

                            @Override
                            public void onUnlockResult(UnlockEvent event) {
                                if (event != null) {
                                    setChanged();
                                    notifyObservers(event);
                                }

                                unlocking = false;
                                activeUnlock = null;
                            }

                            @Override
                            public void showProgress(boolean show, Integer messageId) {
                                if (show) {
                                    UnlockManager.this.showMessage(messageId);
                                } else {
                                    UnlockManager.this.hideProgress();
                                }
                            }
                        };

                        activeUnlock.unlock(activity);
                    }
                }
            });
        }
    }

    /**
     * With no stored verifications this answers false at once. Otherwise it shows a message, sends
     * each stored verification to PurchaseVerifier and answers after the last reply. The answer is
     * true only if a verification for productId succeeded, and every successful verification
     * leaves the store whatever its product.
     */
    protected void checkPendingVerifications(final String productId, final ValueCallback<Boolean> callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkPendingVerifications") {

            @Override
            public void execute() {
                try {
                    if (callback == null) {
                        Logger.error(UnlockManager.class.getSimpleName(), "checkPendingVerifications:whenDoneRunnable == null");
                        return;
                    }

                    // A one-element array, so the anonymous callbacks can set the shared result.
                    final boolean[] result = { false };

                    ArrayList<PendingVerificationStore.PendingVerification> pending = PendingVerificationStore.getAll();
                    if (pending == null || pending.isEmpty()) {
                        callback.onValue(false);
                        return;
                    }

                    UnlockManager.this.showMessage(R.string.unlocking_pending_verifications_message);

                    // Counts outstanding replies. The reply that brings it to 0 hides the dialog
                    // and delivers the result, so with 3 entries the callback runs after the third
                    // reply.
                    final AtomicInteger entries = new AtomicInteger(pending.size());
                    for (final PendingVerificationStore.PendingVerification verification : pending) {
                        PurchaseVerifier.verifyPurchase(new ValueCallback<PurchaseVerifier.PurchaseInfo>() {
                            @Override
                            public void onValue(PurchaseVerifier.PurchaseInfo value) {

                                if (value != null) {
                                    // Removes every stored entry with this product id, not just
                                    // this one.
                                    PendingVerificationStore.removeVerification(verification.productId);

                                    if (verification.productId.equals(productId)) {
                                        result[0] = true;
                                    }
                                }

                                if (entries.decrementAndGet() <= 0) {
                                    UnlockManager.this.hideProgress();
                                    callback.onValue(result[0]);
                                }
                            }
                        }, verification.signedData, verification.signature, verification.nonce);
                    }
                } catch (Throwable e) {
                    // Failures go to the default uncaught-exception handler, with the current
                    // thread, instead of ending inside the background task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Returns false when no flow is active; otherwise it returns whether the flow handled the
     * result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activeUnlock != null && activeUnlock.handleActivityResult(requestCode, resultCode, data);
    }
}
