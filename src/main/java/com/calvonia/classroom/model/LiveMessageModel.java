/*
 * Holds a list of IMMessage items with a has_more flag. Neither has an initializer, so messages
 * stays null until setMessages is called.
 */
package com.calvonia.classroom.model;

import java.util.ArrayList;

public class LiveMessageModel {
    private boolean has_more;
    private ArrayList<IMMessage> messages;

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public ArrayList<IMMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<IMMessage> messages) {
        this.messages = messages;
    }
}
