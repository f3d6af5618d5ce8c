/*
 * Holds a share card response: the current card in sharecard and the template list in
 * template_list; ShareCardSelfUploadActivity reads the card URL from sharecard after an upload.
 */
package com.calvonia.share.model;

import java.util.ArrayList;

public class ShareCardInfo {

    private ShareCardModel sharecard;
    private ArrayList<ShareCardThemeModel> template_list;

    public ShareCardModel getSharecard() {
        return sharecard;
    }

    public void setSharecard(ShareCardModel sharecard) {
        this.sharecard = sharecard;
    }

    public ArrayList<ShareCardThemeModel> getTemplate_list() {
        return template_list;
    }

    public void setTemplate_list(ArrayList<ShareCardThemeModel> template_list) {
        this.template_list = template_list;
    }
}
