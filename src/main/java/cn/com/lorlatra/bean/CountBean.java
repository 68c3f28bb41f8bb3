/*
 * Holds one integer count; setCount returns the same bean so calls chain.
 */
package cn.com.lorlatra.bean;

public class CountBean {
    private int count;

    public int getCount() {
        return count;
    }

    public CountBean setCount(int count) {
        this.count = count;
        return this;
    }
}
