/*
 * Plain bean for share content: fastjson fills it through the setters by matching JSON keys to
 * property names, and each field stays null when its key is absent from the JSON.
 */
package cn.com.lorlatra.model;

/**
 * The "content" object of a share request, filled by fastjson.
 */
public class AppShareModel {

    private String targetUrl;
    private String text;
    private String image;
    private String description;
    private String wechatAppId;
    private String wechatAppSecret;

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public void setWechatAppId(String wechatAppId) {
        this.wechatAppId = wechatAppId;
    }

    public String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public void setWechatAppSecret(String wechatAppSecret) {
        this.wechatAppSecret = wechatAppSecret;
    }

    @Override
    public String toString() {
        // wechatAppSecret is left out of this text, so logging the model does not print the
        // secret.
        return "AppShareModel{targetUrl=" + targetUrl + ", text=" + text + ", image=" + image
                + ", description=" + description + ", wechatAppId=" + wechatAppId + "}";
    }
}
