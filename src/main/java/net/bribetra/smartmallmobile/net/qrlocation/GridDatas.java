/*
 * Loads beacon positions from a CSV reader into a map keyed by the first column's integer, then
 * answers lookups by that key. init must run before hasBeacon or getBeacon, because the map is
 * only created there; calling init again replaces the whole map.
 */
package net.bribetra.smartmallmobile.net.qrlocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 栅格化数据信息
 */
public class GridDatas {

    private Map<Integer, MyBeacons> beaconMap ;

    public static int First = 1;//一楼。

    /**
     * The first line is skipped as a header. Every later line needs at least five comma-separated
     * numbers in the order id, x, y, z, floor, or parsing throws. A repeated id keeps the last
     * row. The reader is closed even when parsing fails.
     */
    public void init(BufferedReader csvFileReader) throws IOException {
        beaconMap = new HashMap<>();
        String line;
        //第二行进入(第一行为描述)
        int cnt = 0;
        try {
            while ((line = csvFileReader.readLine()) != null) {
                ++cnt;
                //必须从第二行开始
                if(cnt == 1){
                    continue;
                }

                String[] fields = line.split(",");
                int minor = Integer.parseInt(fields[0]);
                double x = Double.parseDouble(fields[1]);
                double y = Double.parseDouble(fields[2]);
                double z = Double.parseDouble(fields[3]);
                double floor = Double.parseDouble(fields[4]);
                MyBeacons beacon = new MyBeacons(
                        minor, floor, x, y, z
                );
                beaconMap.put(minor, beacon);
            }

        } finally {
            csvFileReader.close();
        }

    }



    public boolean hasBeacon(Integer id) {
        return hasBeacon(id,First);
    }


    private boolean hasBeacon(Integer id, int floor) {

        return id != null && beaconMap.get(id) != null;

    }

    public MyBeacons getBeacon(Integer key){
        return beaconMap.get(key);
    }

}
