package com.calvonia.classroom.model;

import com.calvonia.base.model.BaseAccountModel;

/**
 * The content of a "note" message in the classroom: the note, its author and the message it
 * excerpts (msg_type and msg_info, as on NoteModel). quotation tells whether the current user has
 * already excerpted this note. msg_type is public because the adapter reads it directly.
 */
public class NoteMsg {

    private BaseAccountModel account;

    private NoteModel note;

    public String msg_type;

    private NoteModel.MsgInfo msg_info;

    private boolean quotation;

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }

    public NoteModel getNote() {
        return note;
    }

    public void setNote(NoteModel note) {
        this.note = note;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public NoteModel.MsgInfo getMsg_info() {
        return msg_info;
    }

    public void setMsg_info(NoteModel.MsgInfo msg_info) {
        this.msg_info = msg_info;
    }

    public boolean isQuotation() {
        return quotation;
    }

    public void setQuotation(boolean quotation) {
        this.quotation = quotation;
    }
}
