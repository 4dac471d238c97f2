/*
 * Enumerates product types, each paired with the lowercase, hyphenated string code that value()
 * returns.
 */
package com.ralnoro.iwawa.iwawagames.download;

public enum ProductType {
    FREE("free"), FULLCHARGE("full-charge"), CUSTOMFREE("custom-free");

    private String code;

    ProductType(String code) {
        this.code = code;
    }

    public String value() {
        return this.code;
    }
}
