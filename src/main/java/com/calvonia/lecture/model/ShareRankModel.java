package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseAccountModel;

/**
 * One row of a lecture's share ranking: the account that shared and how many it brought in.
 */
public class ShareRankModel {
    private BaseAccountModel account;
    private int count;

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
