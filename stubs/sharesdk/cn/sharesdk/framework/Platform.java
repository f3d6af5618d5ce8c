// Stand-in for ShareSDK (cn.sharesdk.framework): a sign-in and share platform, written from the app's callers. Plain stand-in: no sign-in or share service is reachable in this build.
package cn.sharesdk.framework;

/**
 * Plain stand-in for one platform (WeChat, QQ, Weibo, ...). No sign-in or share service is
 * reachable in this build, so nothing is ever authorised, looked up or shared: showUser, authorize
 * and share call the listener's onError at once, on the calling thread, with a Throwable saying
 * so. There is never a made-up user or a reported share. getDb() holds no token.
 */
public class Platform {

    private static final int ACTION_AUTHORIZING = 1;
    private static final int ACTION_USER_INFO = 2;
    private static final int ACTION_SHARE = 3;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the stored account; none is ever stored here.
     */
    public void removeAccount(boolean removeCookie) {
    }

    /**
     * Chooses between the platform's app and its web page for sign-in; neither is reachable here.
     */
    public void SSOSetting(boolean disable) {
    }

    public void authorize() {
        reportUnavailable(ACTION_AUTHORIZING);
    }

    public void showUser(String account) {
        reportUnavailable(ACTION_USER_INFO);
    }

    public void share(ShareParams params) {
        reportUnavailable(ACTION_SHARE);
    }

    private void reportUnavailable(int action) {
        if (listener != null) {
            listener.onError(this, action, new UnsupportedOperationException(
                    "ShareSDK is not available in this build (platform " + name + ")"));
        }
    }

    /**
     * What a share carries: title and its link, text, a local image path or an image URL, the
     * page URL and the site it comes from.
     */
    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String imagePath;
        private String imageUrl;
        private String url;
        private String site;
        private String siteUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }
}
