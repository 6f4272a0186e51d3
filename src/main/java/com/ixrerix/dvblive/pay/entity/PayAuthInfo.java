/*
 * Response of a pay authorization, generic over the product type. The outer code and message
 * report on the request. The nested data carries its own result string and the product list.
 */
package com.ixrerix.dvblive.pay.entity;

import java.util.ArrayList;

/**
 * Pay authorization response: the result code of the authorization and the products that can be
 * bought.
 */
public class PayAuthInfo<T> {

    /**
     * No setters exist, so these fields are only set by whatever deserializes the response;
     * otherwise they stay null.
     */
    private String code;
    private String message;
    private PayDataBean<T> data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public PayDataBean<T> getData() {
        return data;
    }

    public static class PayDataBean<T> {
        private String result;
        private ArrayList<T> productList;

        public String getResult() {
            return result;
        }

        /**
         * Null when the response has no list, so callers must check before iterating.
         */
        public ArrayList<T> getProductList() {
            return productList;
        }

        @Override
        public String toString() {
            return "PayDataBean{result='" + result + "', productList=" + productList + '}';
        }
    }

    @Override
    public String toString() {
        return "PayAuthInfo{code='" + code + "', message='" + message + "', data=" + data + '}';
    }
}
