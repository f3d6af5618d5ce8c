/*
 * Has the same shape as SecondStartingModel but lists FindSubjectModel entries.
 */
package com.calvonia.main.model;

import java.util.List;

public class SecondSubjectModel {

    public boolean has_more;
    public List<FindSubjectModel> ret;
}
