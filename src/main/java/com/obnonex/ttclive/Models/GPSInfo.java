/*
 * Gson-mapped record of one tracker position report. Every mapped field is a String, so numbers
 * such as lat, lng, speed and mileage arrive as text and callers must parse them. Each
 * @SerializedName maps a JSON key to its field, and in most cases the key and the field name are
 * the same. Writing this object back to JSON also uses those keys.
 */
package com.obnonex.ttclive.Models;

import com.google.gson.annotations.SerializedName;

public class GPSInfo {

    /**
     * The JSON key "assetID" is read into id, and it is written back under "assetID" too.
     */
    @SerializedName("assetID")
    public String id;
    @SerializedName("imei")
    public String imei;
    @SerializedName("protocolClass")
    public String protocolClass;
    @SerializedName("positionType")
    public String positionType;
    @SerializedName("dataType")
    public String dataType;
    @SerializedName("positionTime")
    public String positionTime;
    @SerializedName("sysTime")
    public String sysTime;
    @SerializedName("staticTime")
    public String staticTime;
    /**
     * isRealTime and isLocated are Strings, not booleans. Whatever text the server sends is kept
     * as is, and a missing key leaves the field null.
     */
    @SerializedName("isRealTime")
    public String isRealTime;
    @SerializedName("isLocated")
    public String isLocated;
    @SerializedName("satelliteSignal")
    public String satelliteSignal;
    @SerializedName("gsmSignal")
    public String gsmSignal;
    @SerializedName("lat")
    public String lat;
    @SerializedName("lng")
    public String lng;
    @SerializedName("alt")
    public String alt;
    @SerializedName("direct")
    public String direct;
    @SerializedName("speed")
    public String speed;
    @SerializedName("mileage")
    public String mileage;
    @SerializedName("launchHours")
    public String launchHours;
    @SerializedName("alerts")
    public String alerts;
    @SerializedName("status")
    public String status;
    @SerializedName("originalAlerts")
    public String originalAlerts;
    @SerializedName("originalStatus")
    public String originalStatus;

    //general info
    public String name;
    public String icon;


    @Override
    public String toString() {
        // Each value is wrapped in single quotes, and a null field prints as 'null'. The output is
        // meant for logs and debugging.
        return "GPSInfo{" +
                "id='" + id + '\'' +
                ", imei='" + imei + '\'' +
                ", protocolClass='" + protocolClass + '\'' +
                ", positionType='" + positionType + '\'' +
                ", dataType='" + dataType + '\'' +
                ", positionTime='" + positionTime + '\'' +
                ", sysTime='" + sysTime + '\'' +
                ", staticTime='" + staticTime + '\'' +
                ", isRealTime='" + isRealTime + '\'' +
                ", isLocated='" + isLocated + '\'' +
                ", satelliteSignal='" + satelliteSignal + '\'' +
                ", gsmSignal='" + gsmSignal + '\'' +
                ", lat='" + lat + '\'' +
                ", lng='" + lng + '\'' +
                ", alt='" + alt + '\'' +
                ", direct='" + direct + '\'' +
                ", speed='" + speed + '\'' +
                ", mileage='" + mileage + '\'' +
                ", launchHours='" + launchHours + '\'' +
                ", alerts='" + alerts + '\'' +
                ", status='" + status + '\'' +
                ", originalAlerts='" + originalAlerts + '\'' +
                ", originalStatus='" + originalStatus + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
