/*
 * Holds a LinkedList of PPT items and one separate PPT, both null until set through their setters.
 */
package com.calvonia.classroom.model;

import java.util.LinkedList;

public class PPTS {
    private LinkedList<PPT> ppts;
    private PPT ppt;

    public LinkedList<PPT> getPpts() {
        return ppts;
    }

    public void setPpts(LinkedList<PPT> ppts) {
        this.ppts = ppts;
    }

    public PPT getPpt() {
        return ppt;
    }

    public void setPpt(PPT ppt) {
        this.ppt = ppt;
    }
}
