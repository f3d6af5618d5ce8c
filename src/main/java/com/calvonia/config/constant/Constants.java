/*
 * Gathers app-wide constants as nested classes of one interface. Most nested classes hold only an
 * empty annotation type with source retention, so the annotation exists while compiling and is
 * gone from the built classes. ShareNames copies each share platform's NAME from the share SDK
 * classes, and RequestHeaders builds the Referer header map for requests.
 */
package com.calvonia.config.constant;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public interface Constants {

    /**
     * 列表中，各个课的播放状态
     */
    class HomeItemPlayState {
        @Retention(RetentionPolicy.SOURCE)
        public @interface PlayState {
        }
    }

    /**
     * 播放类型
     */
    class PlayType {
        @Retention(RetentionPolicy.SOURCE)
        public @interface PlayTypeDef {
        }
    }

    /**
     * 各个红点的名称
     */
    class Preferences {
        @Retention(RetentionPolicy.SOURCE)
        public @interface RedDotName {
        }
    }

    class Gio {
        @Retention(RetentionPolicy.SOURCE)
        public @interface PageType {
        }
    }

    class ShareNames {
        public static final String WECHAT_NAME = Wechat.NAME;
        public static final String QQ_NAME = QQ.NAME;
        public static final String SINA_WEIBO_NAME = SinaWeibo.NAME;
        public static final String QZONE_NAME = QZone.NAME;
    }

    /**
     * 播放列表中课程的类型
     */
    class Lecture {
        @Retention(RetentionPolicy.SOURCE)
        public @interface PlayListLectureType {
        }
    }

    public class RequestHeaders {
        /**
         * Builds a new map on each call, so a caller can add its own headers without changing what
         * other callers get.
         */
        public static HashMap<String, String> getRefererHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://m.courseapp.example");
            return headers;
        }
    }

}
