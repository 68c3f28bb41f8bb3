package cn.com.lorlatra.model;

/**
 * One entry of the share menu: its icon and its label.
 */
public class ShareMenuModel {

    private int shareIcon;
    private int shareText;

    public int getShareIcon() {
        return shareIcon;
    }

    public void setShareIcon(int shareIcon) {
        this.shareIcon = shareIcon;
    }

    public int getShareText() {
        return shareText;
    }

    public void setShareText(int shareText) {
        this.shareText = shareText;
    }
}
