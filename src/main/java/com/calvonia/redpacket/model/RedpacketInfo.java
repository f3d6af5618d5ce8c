/*
 * Holds a red packet's amount, its nested RedpacketNewModel, a message and a code. The fields are
 * public because RedpacketInfo$$Parcelable reads and writes them directly, so adding or reordering
 * fields needs a matching change there.
 */
package com.calvonia.redpacket.model;

import com.calvonia.classroom.model.RedpacketNewModel;

import org.parceler.Parcel;

@Parcel
public class RedpacketInfo {
    public int fee;
    public RedpacketNewModel redpack;
    public String msg;
    public int code;

    /**
     * RedpacketInfo$$Parcelable.read builds instances with this constructor.
     */
    public RedpacketInfo() {
    }

    /**
     * Leaves msg null and code 0.
     */
    public RedpacketInfo(int fee, RedpacketNewModel redpack) {
        this.fee = fee;
        this.redpack = redpack;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public RedpacketNewModel getRedpack() {
        return redpack;
    }

    public void setRedpack(RedpacketNewModel redpack) {
        this.redpack = redpack;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
