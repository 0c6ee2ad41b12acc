/*
 * Plain holder for a tracked object's attributes, all kept as Strings. With no annotations, any
 * Gson mapping matches these field names exactly. AppDelegate keeps one as the current object.
 */
package com.obnonex.ttclive.Models;

public class TrekObj {

    public String id;
    public String imei;
    public String positionTime;
    public String speed;
    public String state;
    public String attr1;
    public String attr2;
    public String attr3;
    public String attr4;
    public String attr5;
    public String speedUnit;
    public String initMileage;
    public String initAccHours;
    public String prdtName;
    public String name;
    public String icon;
    public String features;
    public String alerts;
    public String beMonitor;
    public String tag;



}
