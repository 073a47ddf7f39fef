/*
 * Reply envelope of code, message and info; build sets only message, leaving code 0 and info null.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class CommonProtocol {
    public int code;
    public String message;
    public String info;

    public static CommonProtocol build(String errorMessage) {
        CommonProtocol commonProtocol = new CommonProtocol();
        commonProtocol.message = errorMessage;
        return commonProtocol;
    }
}
