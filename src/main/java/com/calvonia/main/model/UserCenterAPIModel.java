/*
 * Bundles the data behind one user centre view: an account, a StatsModel, a two-level list of
 * buttons, the live rooms the user manages and the user's own live room. Each part has a plain
 * getter and setter.
 */
package com.calvonia.main.model;

import com.calvonia.base.model.BaseLiveroomModel;

import java.util.List;

public class UserCenterAPIModel {

    private AccountModel account;
    /**
     * The outer list is null until setBtns runs, and each inner list is a separate group of
     * BtnModel entries.
     */
    private List<List<BtnModel>> btns;
    private StatsModel stats;
    private List<BaseLiveroomModel> manage_liverooms;
    /**
     * my_liveroom is held apart from manage_liverooms, and nothing here checks whether it also
     * appears in that list.
     */
    private BaseLiveroomModel my_liveroom;

    public AccountModel getAccount() {
        return account;
    }

    public void setAccount(AccountModel account) {
        this.account = account;
    }

    public List<List<BtnModel>> getBtns() {
        return btns;
    }

    public void setBtns(List<List<BtnModel>> btns) {
        this.btns = btns;
    }

    public StatsModel getStats() {
        return stats;
    }

    public void setStats(StatsModel stats) {
        this.stats = stats;
    }

    public List<BaseLiveroomModel> getManage_liverooms() {
        return manage_liverooms;
    }

    public void setManage_liverooms(List<BaseLiveroomModel> manage_liverooms) {
        this.manage_liverooms = manage_liverooms;
    }

    public BaseLiveroomModel getMy_liveroom() {
        return my_liveroom;
    }

    public void setMy_liveroom(BaseLiveroomModel my_liveroom) {
        this.my_liveroom = my_liveroom;
    }
}
