// Stand-in for ShareSDK OnekeyShare (cn.sharesdk.onekeyshare): an extra button of the share panel, written from the app's callers.
package cn.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * An app-defined button of the share panel: its label, its picture and what a tap does. The app
 * sets it through the setters (Java) or the public fields (Kotlin's label, logo and listener).
 */
public class CustomerLogo {

    public String label;
    public Bitmap logo;
    public View.OnClickListener listener;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
