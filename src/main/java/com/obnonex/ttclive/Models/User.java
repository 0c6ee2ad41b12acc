package com.obnonex.ttclive.Models;

import java.util.ArrayList;

public class User {

    public String login;
    public String password;
    public String confirmPassword;
    public String code;
    public String userCode;
    public String firstName;
    public String surName;
    public String mobile;
    public String telephone;
    public String email;
    // One row per asset: id, imei, name, tag, icon, speedUnit, beMonitor, initMileage,
    // initAccHours, state, prdtName, features, alerts, attr1 .. attr5.
    public ArrayList<ArrayList<String>> assetList = new ArrayList<>();

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
