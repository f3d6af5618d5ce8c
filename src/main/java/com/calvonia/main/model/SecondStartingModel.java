/*
 * Exposes a public has_more flag and a FindStartingModel list, with no accessors.
 */
package com.calvonia.main.model;

import java.util.List;

public class SecondStartingModel {

    public boolean has_more;
    public List<FindStartingModel> ret;

}
