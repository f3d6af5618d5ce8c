/*
 * Chat message model with identity, sender account, a type string, raw content and delivery
 * fields. getContent interprets content by type: a choice_question map from Gson becomes a
 * ChoiceContent, a note becomes a NoteMsg, and every other type yields a string. The converted
 * objects replace the stored content, so later calls reuse them. Equality and hashing use only id.
 */
package com.calvonia.classroom.model;

import com.google.gson.internal.LinkedTreeMap;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.classroom.helper.AudioAttachment;
import com.util.string.GsonKit;

import java.util.HashMap;

public class IMMessage {

    public int lecture_id;
    public BaseAccountModel account;
    public int position;
    public double timestamp;
    public Object content;
    public String type;
    public int id;
    public Meta meta;
    public PPT ppt;
    public int replyMsgId;
    public String from;

    //发送、接收状态
    public int msgStatus = 261;

    //送赏状态
    public boolean allowReward = true;

    //该消息留赏的信息
    public Like like;

    /**
     * Typed as AudioAttachment rather than MsgAttachment, so only audio attachments can be stored.
     */
    public AudioAttachment attachment;

    public IMMessage() { }

    public IMMessage(BaseAccountModel account, double timestamp, String content, String type, int id, Meta meta, PPT ppt) {
        this.account = account;
        this.timestamp = timestamp;
        this.content = content;
        this.type = type;
        this.id = id;
        this.meta = meta;
        this.ppt = ppt;
    }

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public Object getContent() {
        // type must be set first, because a switch on a null String throws NullPointerException.
        switch (type) {
            case "choice_question":
                // Only a LinkedTreeMap is converted; content that is already a ChoiceContent skips
                // this block and is returned unchanged.
                if (content instanceof LinkedTreeMap) {
                    String q = (String) ((LinkedTreeMap) content).get("question");
                    LinkedTreeMap optionsMap = (LinkedTreeMap) ((LinkedTreeMap) content).get("options");
                    HashMap<String, ChoiceOption> options = new HashMap<>();
                    // Options are read under the keys "0" up to size minus one. For a map of three
                    // entries, the keys "0", "1" and "2" are checked, and any of them that is
                    // missing is skipped.
                    for (int k = 0; k < optionsMap.size(); k++) {
                        if (optionsMap.get(String.valueOf(k)) != null) {
                            int count = 0;
                            String text = "";
                            boolean isChoice = false;
                            if (((LinkedTreeMap) optionsMap.get(String.valueOf(k))).get("count") != null) {
                                // Gson decodes untyped JSON numbers as Double, so the cast is to
                                // Double, and intValue drops any fraction; for example, 4.0
                                // becomes 4.
                                count = ((Double) ((LinkedTreeMap) optionsMap.get(String.valueOf(k))).get("count")).intValue();
                            }
                            if (((LinkedTreeMap) optionsMap.get(String.valueOf(k))).get("text") != null) {
                                text = (String) ((LinkedTreeMap) optionsMap.get(String.valueOf(k))).get("text");
                            }
                            if (((LinkedTreeMap) optionsMap.get(String.valueOf(k))).get("is_choice") != null) {
                                isChoice = (boolean) ((LinkedTreeMap) optionsMap.get(String.valueOf(k))).get("is_choice");
                            }
                            options.put(String.valueOf(k), new ChoiceOption(count, isChoice, text));
                        }
                    }
                    // Stored back into content so the map walk runs once; the next call sees a
                    // ChoiceContent and skips the conversion.
                    content = new ChoiceContent(options, q);
                }
                return content;
            case "note":
                if (content instanceof NoteMsg) {
                    return (NoteMsg)content;
                }
                // Any other object is converted to JSON and parsed back as a NoteMsg, then cached
                // in content.
                content = GsonKit.jsonToBean(GsonKit.objectToJson(content), NoteMsg.class);
                return content;
            case "liveroom_card":
            case "lecture_card":
            case "channel_card":
            case "image":
            case "text":
            case "voice":
            case "iframe":
            case "video":
            case "music":
            case "check_in":
            case "redpack":
            case "reward":
            // The listed types and any unknown type share this branch: null content gives an empty
            // string, and anything else gives its toString.
            default:
                if (content == null) {
                    return "";
                }
                return content.toString();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public PPT getPpt() {
        return ppt;
    }

    public void setPpt(PPT ppt) {
        this.ppt = ppt;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IMMessage)) {
            return false;
        }

        // Two messages with the same id are equal whatever their other fields hold; hashCode
        // returns id to stay consistent with this.
        return ((IMMessage) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Same id comparison as equals, but typed to IMMessage and without the instanceof test.
     */
    public boolean isTheSame(IMMessage target) {
        if (target == null) {
            return false;
        }
        return this.id == target.id;
    }

    public int getLecture_id() {
        return lecture_id;
    }

    public void setLecture_id(int lecture_id) {
        this.lecture_id = lecture_id;
    }

    public String savePath;

    public void setContent(Object content) {
        this.content = content;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public AudioAttachment getAttachment() { return attachment; }

    public void setAttachment(AudioAttachment attachment) { this.attachment = attachment; }

    public void setReplyMsgId(int replyMsgId) {
        this.replyMsgId = replyMsgId;
    }

    public int getReplyMsgId() {
        return replyMsgId;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getSavePath() {
        return savePath;
    }

    public boolean isAllowReward() {
        return allowReward;
    }

    public void setAllowReward(boolean allowReward) {
        this.allowReward = allowReward;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
