/*
 * Share channel codes are read through value(). They are declared in descending order, so WEIBO
 * has ordinal 0 but value 2.
 */
package com.braneza.ysdr.protocol;

public enum ENUM_SHARE_TYPE {
    WEIBO(2),
    TIMELINE(1),
    WECHAT(0);
    private int value = 0;
    private ENUM_SHARE_TYPE(int _value){
        this.value = _value;
    }
    public int value(){
        return this.value;
    }
}
