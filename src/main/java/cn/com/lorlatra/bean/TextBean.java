/*
 * Holds one text string; setText returns this bean so calls chain.
 */
package cn.com.lorlatra.bean;

public class TextBean {
    private String text;

    public String getText() {
        return text;
    }

    public TextBean setText(String text) {
        this.text = text;
        return this;
    }
}
