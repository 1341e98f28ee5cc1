/*
 * Shows dialogs, alerts and snackbars only while the activity can show UI, and moves calls made on
 * other threads onto the main thread through UiThreadExecutor. A message dialog shown through
 * showDialog is also recorded in static fields, so a later onStart in any BaseActivity shows it
 * again until dismissDialog clears them. The visible flag, kept by the lifecycle callbacks, feeds
 * canShowUi, which each public show method checks before doing anything. Alerts built by
 * showAlertNow are not recorded and are never shown again.
 */
package com.valnomex.whitelabel;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.valnomex.helsingborgsdagblad.R;

import android.support.v7.app.AlertDialog;
import unnamed.Logger;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.MessageDialog;

public class BaseActivity extends AppCompatActivity {

    // Kept static so the dialog is shown again when the next activity starts.
    private static boolean dialogPending;
    private static String pendingTitle;
    private static String pendingMessage;
    private static Runnable pendingAction;

    private MessageDialog dialog;
    private boolean visible = false;

    /**
     * Reuses one MessageDialog per activity and sets it up again on each call. The finally block
     * records the content even when building or showing the dialog throws, so the next onStart
     * tries again. A null action gives a dialog without an action.
     */
    private void showDialogNow(String title, String message, Runnable action) {
        try {
            if (dialog == null) {
                dialog = new MessageDialog(this);
            }

            dialog.setHasAction(action != null);
            dialog.setAction(action);
            dialog.setContent(title, message);
            dialog.show();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            dialogPending = true;
            pendingTitle = title;
            pendingMessage = message;
            pendingAction = action;
        }
    }
    
    /**
     * Builds a non-cancelable alert in the DarkAlertDialog theme whose OK button only closes it.
     * An empty or null part is left out, and when both are empty nothing is shown. For example, a
     * null title with the message "Saved" gives a message-only alert.
     */
    private void showAlertNow(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DarkAlertDialog));

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        boolean titleEmpty = TextUtils.isEmpty(title);
        boolean messageEmpty = TextUtils.isEmpty(message);

        if (!titleEmpty || !messageEmpty) {
            if (!titleEmpty) {
                builder.setTitle(title);
            }

            if (!messageEmpty) {
                builder.setMessage(message);
            }

            builder.show();
        }
    }

    /**
     * Returns a Snackbar bound to the root_container view but does not show it, so the caller must
     * call show(). It returns null when the activity cannot show UI or the layout has no such
     * view.
     */
    public Snackbar showSnackbar(int resId, int length) {
        if (canShowUi()) {
            View root = findViewById(R.id.root_container);
            if (root != null) {
                return Snackbar.make(root, resId, length);
            }
        }
        return null;
    }

    public Snackbar showSnackbar(CharSequence text, int length) {
        if (canShowUi()) {
            View root = findViewById(R.id.root_container);
            if (root != null) {
                return Snackbar.make(root, text, length);
            }
        }
        return null;
    }

    /**
     * The pending fields are cleared at once in finally, so an onStart that runs before the posted
     * task does not re-show the dialog. The dialog itself can only be dismissed on the main
     * thread: there it goes at once, so a dialog shown right after is not dismissed with it.
     */
    public void dismissDialog() {
        try {
            Runnable dismiss = new Runnable() {

                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    dialogPending = false;
                    pendingTitle = null;
                    pendingMessage = null;
                    pendingAction = null;
                }

            };
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                dismiss.run();
            } else {
                UiThreadExecutor.runTask("", dismiss, 0L);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            dialogPending = false;
            pendingTitle = null;
            pendingMessage = null;
            pendingAction = null;
        }
    }

    public void showMessage(final Integer messageId) {
        showAlertResources(null, messageId);
    }

    /**
     * Either id may be null to leave that part out. The strings are resolved on the main thread,
     * either directly or inside the posted task. canShowUi is evaluated on the calling thread
     * before anything is posted.
     */
    public void showAlertResources(final Integer titleId, final Integer messageId) {
        if (canShowUi()) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                final String title = titleId == null ? null : getString(titleId);
                final String message = messageId == null ? null : getString(messageId);
                showAlertNow(title, message);
            } else {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        final String title = titleId == null ? null : getString(titleId);
                        final String message = messageId == null ? null : getString(messageId);
                        showAlertNow(title, message);
                    }
                }, 0L);
            }
        }
    }

    public void showDialog(final String title, final String message) {
        showDialog(title, message, null);
    }

    /**
     * When canShowUi is false nothing is shown or recorded, so a dialog that is already pending
     * stays as it was.
     */
    public void showDialog(final String title, final String message, final Runnable action) {
        if (canShowUi()) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                showDialogNow(title, message, action);
            } else {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        showDialogNow(title, message, action);
                    }
                }, 0L);
            }
        }
    }

    /**
     * Unlike showDialog, the alert is not stored as pending, so it does not come back in a later
     * onStart.
     */
    public void showAlert(final String title, final String message) {
        if (canShowUi()) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                showAlertNow(title, message);
            } else {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        showAlertNow(title, message);
                    }
                }, 0L);
            }
        }
    }

    /**
     * isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions rely on the visible
     * and finishing checks alone.
     */
    public boolean canShowUi() {
        return visible && !isFinishing() && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Only this activity's dialog instance is dismissed here. The static pending fields
            // stay set, so the next BaseActivity's onStart shows the dialog again.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared in onPause and set again in onStart and onResume.
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // visible is set before the pending check because showDialog does nothing while canShowUi
        // is false.
        visible = true;

        if (dialogPending) {
            showDialog(pendingTitle, pendingMessage, pendingAction);
        }
    }

}
