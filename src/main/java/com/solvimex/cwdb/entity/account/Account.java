package com.solvimex.cwdb.entity.account;

import java.io.Serializable;

/**
 * What the create-account and reset-password screens gather before they call the server.
 * type is 1 for a phone account and 2 for an email account.
 */
@SuppressWarnings("unused")
public class Account implements Serializable {

    private String name;
    private int type;
    private String phone;
    private String email;
    private String password;

    public Account() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
