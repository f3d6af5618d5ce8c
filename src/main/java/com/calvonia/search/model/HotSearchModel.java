package com.calvonia.search.model;

/**
 * One hot search word recommended by the search board; HotSearchFragment lists the words.
 */
public class HotSearchModel {
    private String word;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
