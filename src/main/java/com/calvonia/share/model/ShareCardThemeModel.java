package com.calvonia.share.model;

/**
 * One share card template: its id (text, as ShareCardModel.template_id holds it), the thumbnail
 * the theme list shows, and whether it is the card's current template.
 */
public class ShareCardThemeModel {

    private String id;
    private String avatar;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
