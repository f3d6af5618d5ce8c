package com.calvonia.account.model;

import com.calvonia.base.model.BaseAccountModel;

/**
 * What a phone or third-party sign-in returns: the account and the two tokens that
 * BaseActivity.saveLoginInfo stores (id_token as the API token, login_token as the push token).
 */
public class LoginModel {

    public BaseAccountModel account;
    public String id_token;
    public String login_token;
}
