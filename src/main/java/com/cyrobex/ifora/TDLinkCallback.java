package com.cyrobex.ifora;

import app.ui.StartFragment;

/**
 * Lets the start screen reach the main activity when it closes.
 */
public class TDLinkCallback implements StartFragment.StartCallback {

    /**
     * The activity this start-screen callback belongs to; set once, at construction.
     */
    public final TDLinkActivity activity;

    public TDLinkCallback(TDLinkActivity tdLinkActivity) {
        activity = tdLinkActivity;
    }
}
