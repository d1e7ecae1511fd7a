/*
 * Base for tests that begin at the Dashboard as a guest. dashboard() logs in, closes the daily
 * bonus if it appears, and keeps the server's record of the guest in me for later checks. The
 * other helpers always act on whichever activity is in front. Each tap runs the app for 600 ms
 * afterwards, so its effects settle before the next check.
 */
package com.welritia.buracomultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.utils.PrefrenceManager;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.Player;

/** Base of tests that start as a guest at the Dashboard: taps, lists and message dialogs of the front screen. */
abstract class FromDashboard extends WithServer {

    /**
     * Null until dashboard() runs, so tests that read it must call that first.
     */
    Player me;

    /** From the start as a guest to the Dashboard (the first login of a day opens DailyReward: closed); the guest. */
    Player dashboard() {
        guest();
        closeDailyReward();
        // The guest is looked up by the stored user id, so me is the server's own record and tests
        // can assert on its changes.
        return me = server.lobby.find(PrefrenceManager.getStoredUserId());
    }

    /** A first login of the day opens DailyReward over the Dashboard: closed. */
    void closeDailyReward() {
        // waitFor gives null after 5 s when no DailyReward opens, for example on a later login of
        // the same day, and then the close is skipped.
        if (app.waitFor(DailyReward.class, 5000) != null) {
            tap(R.id.btn_close);
        }
    }

    /** Taps the button and waits for the screen it opens. */
    <T extends Activity> T open(int button, Class<T> screen) {
        tap(button);
        return app.waitFor(screen, 5000);
    }

    void tap(int id) {
        tap(app.front().findViewById(id));
    }

    void tap(View view) {
        view.performClick();
        app.run(600);
    }

    String text(int id) {
        return ((TextView) app.front().findViewById(id)).getText().toString();
    }

    /** The view id in the row-th shown row of the list (or grid), once the list has laid that row out. */
    View row(int list, int row, int id) {
        AdapterView<?> view = (AdapterView<?>) app.front().findViewById(list);
        // Rows are laid out after the data arrives; if the row is still missing after 5 s,
        // getChildAt gives null on the next line.
        app.waitFor(() -> view.getChildAt(row) != null, 5000);
        return view.getChildAt(row).findViewById(id);
    }

    int count(int list) {
        AdapterView<?> view = (AdapterView<?>) app.front().findViewById(list);
        // A list that has no adapter yet counts as empty.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    /** Waits for the message dialog, taps its button; "title: message". */
    String alert() {
        // ProgressDialog extends AlertDialog, so a showing loader is passed over while the wait
        // goes on for the message dialog itself.
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        // The positive button closes the dialog, so the next alert() waits for a new one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(200);
        return text;
    }
}
