/*
 * Defines the contract for fragments with voice input: callers turn it on or off, optionally with
 * a prompt, and ask whether it is on.
 */
package com.calvonia.classroom.fragment;

import com.calvonia.base.fragment.BaseFragment;

public abstract class BaseVoiceInputFragment extends BaseFragment {

    /**
     * 设置语音输入
     *
     * @param state:  开启或关闭语音输入
     * @param notify：是否提示
     */
    public abstract void setVoiceState(boolean state, boolean notify);

    /**
     * 语音输入是否开启
     */
    public abstract boolean isVoiceInputActive();
}
