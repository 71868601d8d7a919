/*
 * Fixed integer codes are read through value(); WECHAT's code is 4, not its ordinal 1.
 */
package com.braneza.ysdr.protocol;

public enum ENUM_ACCOUNT_TYPE {
    WEIBO(2),
    WECHAT(4);
    private int value = 0;
    private ENUM_ACCOUNT_TYPE(int _value){
        this.value = _value;
    }
    public int value(){
        return this.value;
    }
}
