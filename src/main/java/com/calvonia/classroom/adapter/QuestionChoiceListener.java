/*
 * Callback fired when a question option is chosen, passing the message, the choice number and the
 * justShow flag.
 */
package com.calvonia.classroom.adapter;

import com.calvonia.classroom.model.IMMessage;

public interface QuestionChoiceListener {


    /**
     * 问题选择
     */
    void onQuestionChoice(IMMessage defaultMsg, int choiceNumber, boolean justShow);
}
