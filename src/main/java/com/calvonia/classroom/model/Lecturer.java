package com.calvonia.classroom.model;

import com.calvonia.base.model.BaseAccountModel;

/**
 * A lecturer of the classroom; the account is who can be tipped or marked as teacher.
 */
public class Lecturer {

    private BaseAccountModel account;

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }
}
