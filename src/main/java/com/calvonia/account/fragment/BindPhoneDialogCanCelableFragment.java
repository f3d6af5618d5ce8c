package com.calvonia.account.fragment;

/**
 * The bind-phone prompt that the user may close (back, outside touch or the cancel button), for
 * flows where binding is asked for but the screen behind stays usable.
 */
public class BindPhoneDialogCanCelableFragment extends BindPhoneDialogFragment {

    @Override
    protected boolean isUserCancelable() {
        return true;
    }
}
