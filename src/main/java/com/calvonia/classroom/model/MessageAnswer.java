/*
 * Holds four string identifiers as public fields that the parcel reader assigns directly, after
 * building the instance through the implicit no-argument constructor.
 */
package com.calvonia.classroom.model;

import android.support.annotation.Keep;

import org.parceler.Parcel;

@Keep
@Parcel
public class MessageAnswer {

    /**
     * May be null; the parcel writer passes each field straight to writeString.
     */
    public String account_id;
    public String lecture_id;
    public String message_id;
    public String option_id;

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getLecture_id() {
        return lecture_id;
    }

    public void setLecture_id(String lecture_id) {
        this.lecture_id = lecture_id;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getOption_id() {
        return option_id;
    }

    public void setOption_id(String option_id) {
        this.option_id = option_id;
    }
}
