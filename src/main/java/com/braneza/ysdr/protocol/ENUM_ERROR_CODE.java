/*
 * Integer result codes are read through value(). Declaration order differs from code order, so
 * SESSION_EXPIRED has ordinal 1 but value 2.
 */
package com.braneza.ysdr.protocol;

public enum ENUM_ERROR_CODE {
    OK(0),
    SESSION_EXPIRED(2),
    UNKNOWN_ERROR(1);
    private int value = 0;
    private ENUM_ERROR_CODE(int _value){
        this.value = _value;
    }
    public int value(){
        return this.value;
    }
}
