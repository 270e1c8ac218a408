/*
 * Lays out a table one call at a time: each appendSection or appendRow2 adds a child in call
 * order, and buildAlertDialogBuilder wraps the finished table in a ScrollView and returns a
 * builder the caller completes and shows. The table becomes the ScrollView's child, and a view can
 * have only one parent, so buildAlertDialogBuilder is called once per binder.
 */
package com.velnotix.systems.ijkmedia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velnotix.systems.R;

/**
 * Builds the media-information dialog: a two-column table of sections (headings across the
 * table) and label/value rows, handed back as a dialog builder holding the scrolling table.
 */
public class TableLayoutBinder {
    private final Context context;
    private final TableLayout table;

    public TableLayoutBinder(Context context) {
        this.context = context;
        table = new TableLayout(context);
        // Column 1 holds the values; letting it shrink makes long values wrap instead of pushing
        // the table past the dialog's width.
        table.setColumnShrinkable(1, true);
        int padding = dp(16);
        table.setPadding(padding, padding / 2, padding, 0);
    }

    public void appendSection(int titleResId) {
        appendSection(context.getString(titleResId));
    }

    public void appendSection(String title) {
        // The heading is added straight to the TableLayout, not inside a TableRow, so it spans the
        // whole width.
        TextView section = cell(title);
        section.setTypeface(Typeface.DEFAULT_BOLD);
        section.setTextColor(context.getResources().getColor(R.color.item_section));
        section.setPadding(0, dp(8), 0, dp(2));
        table.addView(section);
    }

    public void appendRow2(int labelResId, String value) {
        TableRow row = new TableRow(context);
        row.addView(cell(context.getString(labelResId)));
        row.addView(cell(value));
        table.addView(row);
    }

    public AlertDialog.Builder buildAlertDialogBuilder() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(table);
        return new AlertDialog.Builder(context).setView(scrollView);
    }

    private TextView cell(String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(0, dp(2), dp(16), dp(2));
        return textView;
    }

    private int dp(int value) {
        // Truncates rather than rounds: at density 2.0, dp(16) is 32 px; at 0.75, dp(2) is 1.5 and
        // becomes 1.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
