/*
 * Verification-code request codes are read through value(). REGISTR is 0 though declared second,
 * so ordinal() cannot replace value().
 */
package com.braneza.ysdr.protocol;

public enum ENUM_VERIFYCODE_TYPE {
    BIND_MOBILE_PHONE(2),
    REGISTR(0),
    FINDPASSWORD(1);
    private int value = 0;
    private ENUM_VERIFYCODE_TYPE(int _value){
        this.value = _value;
    }
    public int value(){
        return this.value;
    }
}
