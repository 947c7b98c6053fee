/*
 * Holds one beacon's id, floor and x, y, z coordinates as public mutable fields. The constructor
 * takes floor before the three coordinates.
 */
package net.bribetra.smartmallmobile.net.qrlocation;

/**
 * 蓝牙数据指示
 */
public class MyBeacons {

    public int id;
    public double floor;

    public double xCoords;
    public double yCoords;
    public double zCoords;

    public MyBeacons(int _id,double _floor, double _xCoords,
                     double _yCoords,double _zCoords) {

        this.id = _id;
        this.floor = _floor;

        this.xCoords = _xCoords;
        this.yCoords = _yCoords;
        this.zCoords = _zCoords;
    }


}
