/*
 * Builds the parameter maps that carry invitation data. It reads a serialized map passed in an
 * Intent under the "map" extra, copies a deep-link Uri's query parameters minus three id keys, or
 * returns preset inviter_id maps, some with an "st" tag. Every builder creates a new mutable
 * HashMap, so callers can add entries without affecting later calls.
 */
package com.calvonia.base.util;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/**
 * The type Invite params util.
 */
public class InviteParamsUtil {

    /**
     * Gets map extra.
     *
     * @param intent the intent
     * @return the map extra
     */
    public static HashMap<String, Object> getMapExtra(Intent intent) {
        // A missing intent or missing extra yields an empty map rather than null; otherwise the
        // stored extra is returned after an unchecked cast.
        if (intent == null) {
            return new HashMap<>();
        }
        HashMap<String, Object> map;
        if (intent.getSerializableExtra("map") == null) {
            return new HashMap<>();
        }
        map = (HashMap<String, Object>) intent.getSerializableExtra("map");
        return map;
    }

    /**
     * 解析Uri的query参数，忽略liveroom_id、lecture_id、channel_id
     *
     * @param data the data
     * @return the param
     */
    public static HashMap<String, Object> parseQueryParams(Uri data) {
        HashMap<String, Object> params = new HashMap<>();
        // data must be non-null; each name is visited once and getQueryParameter returns its first
        // value, so "?a=1&a=2&lecture_id=5" gives {a=1}, with values kept as Strings.
        for (String queryParameter : data.getQueryParameterNames()) {
            switch (queryParameter) {
                case "liveroom_id":
                case "lecture_id":
                case "channel_id":
                    // ignored
                    break;
                default:
                    params.put(queryParameter, data.getQueryParameter(queryParameter));
                    break;
            }
        }
        return params;
    }

    /**
     * banner邀请人参
     *
     * @return the map
     */
    public static HashMap<String, Object> bannerInviteParams() {
        // Each of these presets pairs a fixed inviter_id, boxed as an Integer, with a fixed "st"
        // string.
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 47508042);
        params.put("st", "lzwk_banner");
        return params;
    }

    /**
     * inside邀请人参
     *
     * @return the map
     */
    public static HashMap<String, Object> insideInviteParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 33427609);
        params.put("st", "lzwk_inside");
        return params;
    }

    /**
     * 首页邀请人
     *
     * @return the map
     */
    public static HashMap<String, Object> indexInviteParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 46974047);
        params.put("st", "index_free");
        return params;
    }

    /**
     * jx邀请人
     *
     * @return the map
     */
    public static HashMap<String, Object> jxInviteParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 44813585);
        params.put("st", "from_jx");
        return params;
    }

    /**
     * 推荐邀请人
     *
     * @return the map
     */
    public static HashMap<String, Object> recommendInviteParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 44318753);
        params.put("st", "lzwk_recommend");
        return params;
    }

    /**
     * Inviter params one hash map.
     *
     * @return the hash map
     */
    public static HashMap<String, Object> inviterParamsOne() {
        // The numbered presets carry only inviter_id, with no "st" entry.
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 48022484);
        return params;
    }

    /**
     * Inviter params two hash map.
     *
     * @return the hash map
     */
    public static HashMap<String, Object> inviterParamsTwo() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 44813776);
        return params;
    }

    /**
     * Inviter params three hash map.
     *
     * @return the hash map
     */
    public static HashMap<String, Object> inviterParamsThree() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 44318753);
        return params;
    }

    /**
     * Same checks as getMapExtra, but returns null instead of an empty map, so callers can tell an
     * absent map from an empty one.
     */
    public static HashMap<String, Object> getMapExtraOrNull(Intent intent) {
        if (intent == null) {
            return null;
        }
        HashMap<String, Object> map = null;
        if (intent.getSerializableExtra("map") == null) {
            return null;
        }
        map = (HashMap<String, Object>) intent.getSerializableExtra("map");
        return map;
    }

    /**
     * Run-time form of the presets for any id; no "st" entry is added.
     */
    public static HashMap<String, Object> buildInviterParams(int inviterId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", inviterId);
        return params;
    }

    /**
     * Further fixed-id presets holding inviter_id only.
     */
    public static HashMap<String, Object> inviterParamsFour() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 46974276);
        return params;
    }

    public static HashMap<String, Object> inviterParamsFive() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 46974425);
        return params;
    }

    public static HashMap<String, Object> inviterParamsSix() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("inviter_id", 44813892);
        return params;
    }
}
