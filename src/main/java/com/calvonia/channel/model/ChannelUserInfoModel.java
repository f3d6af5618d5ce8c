/*
 * Maps string keys to ChannelUserModel entries through a public field with no accessors; it starts
 * null.
 */
package com.calvonia.channel.model;

import java.util.Map;

public class ChannelUserInfoModel {
    public Map<String, ChannelUserModel> access_datas;
}
