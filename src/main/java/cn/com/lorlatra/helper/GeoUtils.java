/*
 * Great-circle distance between two longitude/latitude points, using the haversine formula on a
 * sphere.
 */
package cn.com.lorlatra.helper;

import cn.com.pgy.bases.BaseHelper;

public class GeoUtils extends BaseHelper {

    /**
     * Sphere radius in metres, so results are in metres.
     */
    private static final double EARTH_RADIUS = 6378137;

    /**
     * Longitude comes before latitude in each pair. Example: (0,0) to (1,0) is one degree of arc,
     * 0.0174533 rad × 6378137 ≈ 111319.5 m.
     */
    public static double distance(double longitude1, double latitude1, double longitude2, double latitude2) {
        // 纬度
        double lat1 = toRadians(latitude1);
        double lat2 = toRadians(latitude2);
        // 经度
        double lng1 = toRadians(longitude1);
        double lng2 = toRadians(longitude2);
        // 纬度之差
        double latDiff = lat1 - lat2;
        // 经度之差
        double lngDiff = lng1 - lng2;
        // 计算两点距离的公式
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDiff / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(lngDiff / 2), 2)));
        // 弧长乘地球半径, 返回单位: 米
        distance = distance * EARTH_RADIUS;
        return distance;
    }

    /**
     * 将角度转换为弧度
     *
     * @param degree 角度
     * @return 弧度
     */
    private static double toRadians(double degree) {
        return degree * Math.PI / 180;
    }

}
