/*
 * Holds one refund request as plain data. The request's own fields sit on the outer class, and the
 * buyer and the product are nested beans reached through getAccount_info and getProduct_info. No
 * method checks or converts a value: each setter stores what it is given and each getter returns
 * it, so readers must handle null strings and beans themselves.
 */
package com.calvonia.room.model;

/**
 * One refund request of a live room: who asks, for which product, how much and why. fee is in
 * cents. refund_status is "success" once agreed; product_info is absent for "liveroom_vip".
 */
public class RefundModel {

    /**
     * An int defaults to 0, so an id of 0 can also mean the value was never set.
     */
    private int id;
    /**
     * Held as a whole number of cents, so a display divides by 100; for example, 1990 reads as
     * 19.90.
     */
    private int fee;
    private String product_type;
    private String refund_reason;
    /**
     * Compare as "success".equals(refund_status) so that a null status reads as not agreed instead
     * of throwing.
     */
    private String refund_status;
    private AccountInfoBean account_info;
    /**
     * Null for "liveroom_vip" products, so check product_type or null before reading the product's
     * id or name.
     */
    private ProductInfoBean product_info;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getRefund_reason() {
        return refund_reason;
    }

    public void setRefund_reason(String refund_reason) {
        this.refund_reason = refund_reason;
    }

    public String getRefund_status() {
        return refund_status;
    }

    public void setRefund_status(String refund_status) {
        this.refund_status = refund_status;
    }

    public AccountInfoBean getAccount_info() {
        return account_info;
    }

    public void setAccount_info(AccountInfoBean account_info) {
        this.account_info = account_info;
    }

    public ProductInfoBean getProduct_info() {
        return product_info;
    }

    public void setProduct_info(ProductInfoBean product_info) {
        this.product_info = product_info;
    }

    /**
     * The buyer asking for the refund, with the phone number the owner may call back.
     */
    public static class AccountInfoBean {
        private int id;
        private String nickname;
        private String avatar_url;
        /**
         * Kept as a String, so any leading zeros or a plus sign survive as given.
         */
        private String telephone;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar_url() {
            return avatar_url;
        }

        public void setAvatar_url(String avatar_url) {
            this.avatar_url = avatar_url;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }
    }

    /**
     * The bought lecture or channel.
     */
    public static class ProductInfoBean {
        /**
         * Whether this is a lecture id or a channel id depends on the outer product_type.
         */
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
