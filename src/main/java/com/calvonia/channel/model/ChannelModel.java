/*
 * Adds nine independent fields to BaseChannelModel, each with a getter and setter and no logic.
 * None is derived from another here, so has_discount is not computed from promoprice or
 * price_list, and channel_lecture_count is not taken from any list; each has to be set on its own.
 * The int and boolean fields default to 0 and false, and the string, list and promo fields default
 * to null.
 */
package com.calvonia.channel.model;

import com.calvonia.base.model.BaseChannelModel;
import com.calvonia.base.model.BasePromoPriceModel;
import com.calvonia.lecture.model.PriceListModel;

import java.util.List;

public class ChannelModel extends BaseChannelModel {
    private String listen;
    private boolean can_public_relay;
    private int channel_lecture_count;
    /**
     * A plain int with no conversion or rounding in this class; callers read back exactly the
     * value that was set.
     */
    private int all_lecture_money;
    /**
     * Kept by reference as passed in; null is allowed, and its size is never compared with
     * channel_lecture_count.
     */
    private List<PriceListModel> price_list;
    private BasePromoPriceModel promoprice;
    private int popular;
    private boolean has_discount;
    /**
     * The field and both of its accessors share this spelling, so renaming one without the others
     * would break callers that use the accessor names.
     */
    private String preffered_reason;

    public String getPreffered_reason() {
        return preffered_reason;
    }

    public void setPreffered_reason(String preffered_reason) {
        this.preffered_reason = preffered_reason;
    }

    public boolean isHas_discount() {
        return has_discount;
    }

    public void setHas_discount(boolean has_discount) {
        this.has_discount = has_discount;
    }

    public String getListen() {
        return listen;
    }

    public void setListen(String listen) {
        this.listen = listen;
    }

    public boolean isCan_public_relay() {
        return can_public_relay;
    }

    public void setCan_public_relay(boolean can_public_relay) {
        this.can_public_relay = can_public_relay;
    }

    public int getAll_lecture_money() {
        return all_lecture_money;
    }

    public void setAll_lecture_money(int all_lecture_money) {
        this.all_lecture_money = all_lecture_money;
    }

    public List<PriceListModel> getPrice_list() {
        return price_list;
    }

    public void setPrice_list(List<PriceListModel> price_list) {
        this.price_list = price_list;
    }

    public int getChannel_lecture_count() {
        return channel_lecture_count;
    }

    public void setChannel_lecture_count(int channel_lecture_count) {
        this.channel_lecture_count = channel_lecture_count;
    }

    public BasePromoPriceModel getPromoprice() {
        return promoprice;
    }

    public void setPromoprice(BasePromoPriceModel promoprice) {
        this.promoprice = promoprice;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }
}
