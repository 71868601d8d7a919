/*
 * Message kinds have the integer codes 10 and 11 from value(), unrelated to their ordinals 0 and
 * 1.
 */
package com.braneza.ysdr.protocol;

public enum ENUM_MESSAGE_TYPE {
    LINK(10),
    TEXT(11);
    private int value = 0;
    private ENUM_MESSAGE_TYPE(int _value){
        this.value = _value;
    }
    public int value(){
        return this.value;
    }
}
