/*
 * Plain mutable record of discount fields with one getter and setter per field and no validation
 * or derived values. Dates stay as strings and amounts and counts as ints, while deadline, number
 * and threshold_price each have a separate boolean flag beside them.
 */
package com.calvonia.base.model;

public class BaseDiscountModel {

    private int account_id;
    /**
     * create_time and deadline are kept as raw strings; nothing here parses or compares them.
     */
    private String create_time;
    private String deadline;
    private int current;
    private int id;
    private int liveroom_id;
    /**
     * number, deadline and threshold_price each pair with an _enabled flag, but each setter
     * changes only one side, so a reader must check both the value and its flag.
     */
    private int number;
    private boolean number_enabled;
    private String object_name;
    /**
     * The setters accept any int, including zero and negatives; no units or bounds are checked.
     */
    private int price;
    private int threshold_price;
    private String code;
    private String scope;
    private String scope_name;
    private String title;
    private String status;
    /**
     * channel_id, lecture_id and liveroom_id are independent ints, and any that is never set reads
     * 0.
     */
    private int channel_id;
    private int lecture_id;
    private boolean deadline_enabled;
    private boolean threshold_enabled;

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public boolean isDeadline_enabled() {
        return deadline_enabled;
    }

    public void setDeadline_enabled(boolean deadline_enabled) {
        this.deadline_enabled = deadline_enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isNumber_enabled() {
        return number_enabled;
    }

    public void setNumber_enabled(boolean number_enabled) {
        this.number_enabled = number_enabled;
    }

    public String getObject_name() {
        return object_name;
    }

    public void setObject_name(String object_name) {
        this.object_name = object_name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getThreshold_price() {
        return threshold_price;
    }

    public void setThreshold_price(int threshold_price) {
        this.threshold_price = threshold_price;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope_name() {
        return scope_name;
    }

    public void setScope_name(String scope_name) {
        this.scope_name = scope_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getLecture_id() {
        return lecture_id;
    }

    public void setLecture_id(int lecture_id) {
        this.lecture_id = lecture_id;
    }

    public boolean isThreshold_enabled() {
        return threshold_enabled;
    }

    public void setThreshold_enabled(boolean threshold_enabled) {
        this.threshold_enabled = threshold_enabled;
    }
}
