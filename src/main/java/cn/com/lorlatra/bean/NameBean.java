/*
 * Holds one name string; setName returns this bean for chained calls.
 */
package cn.com.lorlatra.bean;

public class NameBean {
    private String name;

    public String getName() {
        return name;
    }

    public NameBean setName(String name) {
        this.name = name;
        return this;
    }
}
