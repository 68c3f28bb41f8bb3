package cn.com.lorlatra.model;

/**
 * Requested screen brightness, from 0 to 1.
 */
public class ScreenBrightnessModel {

    private float brightness;

    public float getBrightness() {
        return brightness;
    }
}
