/*
 * Response envelope that the server serializes to JSON: a numeric code, its message text, and any
 * payload object under json.
 */
package com.telnonia.core.entity;

public class View {
    private int code;
    private String codemess;
    private Object json;


    public View(){

    }

    /**
     * Leaves codemess null; the server's replies use the three-argument form with a CodeEnum
     * message.
     */
    public View(int code,Object json){
        this.code = code;
        this.json = json;
    }

    public View(int code,String codemess,Object json){
        this.code = code;
        this.codemess = codemess;
        this.json = json;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCodemess() {
        return codemess;
    }

    public void setCodemess(String codemess) {
        this.codemess = codemess;
    }

    public Object getJson() {
        return json;
    }

    public void setJson(Object json) {
        this.json = json;
    }
}
