/*
 * Carries either an Intent with two mta strings or a BaseFragment, depending on which constructor
 * is used.
 */
package com.calvonia.base.model;

import android.content.Intent;

import com.calvonia.base.fragment.BaseFragment;

public class BaseProtocolModel {

    private Intent intent;
    private String mtaType;
    private String mtaTarget;

    /**
     * Public with no accessor; the Intent constructor leaves it null.
     */
    public BaseFragment fragment;

    public BaseProtocolModel(Intent intent, String mtaType, String mtaTarget) {
        this.intent = intent;
        this.mtaType = mtaType;
        this.mtaTarget = mtaTarget;
    }

    /**
     * Leaves intent, mtaType and mtaTarget null.
     */
    public BaseProtocolModel(BaseFragment fragment){
        this.fragment = fragment;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getMtaType() {
        return mtaType;
    }

    public void setMtaType(String mtaType) {
        this.mtaType = mtaType;
    }

    public String getMtaTarget() {
        return mtaTarget;
    }

    public void setMtaTarget(String mtaTarget) {
        this.mtaTarget = mtaTarget;
    }
}
