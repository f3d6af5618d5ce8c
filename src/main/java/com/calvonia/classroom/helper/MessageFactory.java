/*
 * Builds outgoing IMMessage objects of type text, voice or check_in, each starting from
 * createBaseMessage, which attaches the current account, a new empty Meta and status 257. The
 * voice builder stores the duration twice, once in the Meta and once in an AudioAttachment that
 * also carries the file's absolute path and name.
 */
package com.calvonia.classroom.helper;

import com.calvonia.AppCache;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.Meta;

import java.io.File;

public class MessageFactory {


    // 静态工厂方法创建Message消息内容
    public static IMMessage createTextMessage(String content) {
        IMMessage msg = createBaseMessage();
        msg.setContent(content);
        msg.setType("text");

        return msg;
    }

    public static IMMessage createVoiceMessage(File voiceFile, long length) {
        IMMessage msg = createBaseMessage();
        msg.setType("voice");
        // getMeta is non-null here because createBaseMessage always sets a new Meta.
        msg.getMeta().setLength(length);

        String fileName = voiceFile.getName();

        AudioAttachment audioAttachment = new AudioAttachment();
        //文件路径
        audioAttachment.setPath(voiceFile.getAbsolutePath());
        //文件名
        audioAttachment.setName(fileName);
        //文件时长
        audioAttachment.setLength(length);

        msg.setAttachment(audioAttachment);

        return msg;
    }



    public static IMMessage createCheckInMessage() {
        IMMessage msg = createBaseMessage();
        msg.setType("check_in");

        return msg;
    }

    private static IMMessage createBaseMessage() {
        IMMessage msg = new IMMessage();
        BaseAccountModel account;
        // With no cached account, a BaseAccountModel built from zeros and empty strings is used,
        // so the message always carries a non-null account.
        if (AppCache.getAccount() == null) {
            account = new BaseAccountModel(0,0,"","","");
        } else {
            account = AppCache.getAccount();
        }
        msg.setAccount(account);
        Meta meta = new Meta();
        msg.setMeta(meta);
        msg.setMsgStatus(257);
        return msg;
    }
}
