package com.calnonix.adapter;

import android.app.Activity;

import com.calnonix.beans.Client;

import java.util.ArrayList;

/**
 * Rows of the Empresas tab: the company rows of the Inicio tab, whose counters stay hidden for a
 * company the user doesn't follow yet.
 */
public class CompaniesAdapter extends HomeAdapter {

    public CompaniesAdapter(Activity act, ArrayList<Client> items) {
        super(act, items);
    }
}
