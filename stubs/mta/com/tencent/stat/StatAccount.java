// Stand-in for Tencent MTA analytics (com.tencent.stat): reported account, written from the app's callers.
package com.tencent.stat;

/**
 * The signed-in account reported to analytics: its id and its type.
 */
public class StatAccount {

    private final String account;
    private final int type;

    public StatAccount(String account, int type) {
        this.account = account;
        this.type = type;
    }
}
