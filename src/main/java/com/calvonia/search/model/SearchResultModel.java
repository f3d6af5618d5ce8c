/*
 * Carries one search response: records, the paging values has_more and next_offset, and
 * recommends. ResultSearchFragment also reuses it as list rows by setting keyword and layoutType.
 */
package com.calvonia.search.model;

import java.util.ArrayList;

public class SearchResultModel {
    private String keyword;
    /**
     * Row kind set by ResultSearchFragment: 1 to 3 for record rows, 4 to 6 for section headers,
     * and zero until set.
     */
    private int layoutType;
    private boolean has_more;
    private int next_offset;
    private ArrayList<SearchDetailModel> records;
    private ArrayList<HotSearchModel> recommends;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public int getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(int next_offset) {
        this.next_offset = next_offset;
    }

    public ArrayList<SearchDetailModel> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<SearchDetailModel> records) {
        this.records = records;
    }

    public ArrayList<HotSearchModel> getRecommends() {
        return recommends;
    }

    public void setRecommends(ArrayList<HotSearchModel> recommends) {
        this.recommends = recommends;
    }
}
