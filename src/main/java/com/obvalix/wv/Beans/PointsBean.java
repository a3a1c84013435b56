/*
 * Plain data holder for one tracked point and whether it has been uploaded.
 */
package com.obvalix.wv.Beans;

public class PointsBean {
    public String id;
    public String gps;
    public String lat;
    public String lng;
    public String time;

    public boolean uploaded = false;
}
