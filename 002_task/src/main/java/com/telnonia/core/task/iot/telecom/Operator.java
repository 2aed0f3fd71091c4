package com.telnonia.core.task.iot.telecom;

/**
 * An account of a telecom card platform, from the kas table: app_key, app_screct and custnumber.
 */
public class Operator {

    private String user;
    private String secretkey;
    private String custNumber;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getCustNumber() {
        return custNumber;
    }

    public void setCustNumber(String custNumber) {
        this.custNumber = custNumber;
    }
}
