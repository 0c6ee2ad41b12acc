/*
 * One stored history point: a numeric date, coordinates, speed and mileage, all set through the
 * constructor.
 */
package com.obnonex.ttclive.Models;

public class HistoryGPSInfo{
    public long date;
    public double lat;
    public double lng;
    public float speed;
    public long mileage;

    public HistoryGPSInfo(long date, double lat, double lng, float speed, long mileage) {
        this.date = date;
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.mileage = mileage;
    }


}
