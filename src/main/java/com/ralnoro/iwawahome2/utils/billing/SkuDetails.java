/*
 * Parses one product's JSON text into fields read through getters, and keeps the raw text for
 * toString.
 */
package com.ralnoro.iwawahome2.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：表示从 JSON 中解析出的商品信息。
 */
public class SkuDetails {
    /** 商品类型，默认为 inapp */
    String itemType;
    /** 商品 SKU */
    String sku;
    /** JSON 中的 type 字段 */
    String type;
    /**
     * Kept as the text found under the "price" key, with no parsing into a number.
     */
    String price;
    /** 对象标题 */
    String title;
    /** 对象描述 */
    String description;
    /** 对象原始 JSON 字符串 */
    String jsonString;

    /**
     * Defaults the item type to "inapp" by delegating to the two-argument constructor.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;

        jsonString = jsonSkuDetails;
        // Malformed JSON throws JSONException here; keys absent from a valid object become empty
        // strings through optString rather than null.
        JSONObject o = new JSONObject(jsonString);

        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    @Override
    public String toString() {
        return "SkuDetails:" + jsonString;
    }
}
