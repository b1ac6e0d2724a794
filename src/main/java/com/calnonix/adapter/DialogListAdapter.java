package com.calnonix.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Rows of a list shown inside a dialog (dialog_list_layout), such as the report reasons of a push:
 * one line of text each, in the platform's simple_list_item_1 row. Holds the caller's list itself.
 */
public class DialogListAdapter extends ArrayAdapter<String> {

    public DialogListAdapter(Activity act, ArrayList<String> items) {
        super(act, android.R.layout.simple_list_item_1, items);
    }

}
