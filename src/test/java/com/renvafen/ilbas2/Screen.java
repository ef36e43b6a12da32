package com.renvafen.ilbas2;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the audio screen, for the tests: start the app (with the station
 * stand-in), tap or long-press a row and pick a context-menu entry.
 */
final class Screen {
    private Screen() {
    }

    /** Starts the app from its launcher entry, with the station running. */
    @SuppressWarnings("unchecked")
    static ActivityController<Audio438693> start() throws Exception {
        Station.start();
        return (ActivityController<Audio438693>) AppStart.launch();
    }

    static View row(Audio438693 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(View view) {
        view.performClick();
        AndroidHost.pump();
    }

    /** Long-presses a row and picks the context-menu entry with that text. */
    static void choose(Audio438693 activity, int position, String entry) {
        row(activity, position).performLongClick();
        ListView menu = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                AndroidHost.pump();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + entry);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the latest dialog. */
    static java.util.List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return AppStart.texts(dialog.getWindow().getDecorView());
    }
}
