/*
 * An xUtils-mapped row of the LocationInfoDbModel table. Each row holds one position, its city and
 * its save time. The no-argument constructor lets the ORM build rows it reads back. The
 * four-argument constructor makes a new row whose id the database assigns on insert. COLUMNS gives
 * the column name used in saveDate queries.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One saved location of the user, kept until it is uploaded. saveDate is text in the form
 * "yyyy-MM-dd HH:mm:ss", so text comparison orders it by time.
 */
@Table(name = "LocationInfoDbModel")
public class LocationInfoDbModel {
    /** Assigned by the database; stripped before upload. */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "lat")
    private double lat;
    @Column(name = "lon")
    private double lon;
    @Column(name = "city")
    private String city;
    @Column(name = "saveDate")
    private String saveDate;

    public LocationInfoDbModel() {
    }

    /**
     * id stays 0 here; because the column is autoGen, the database supplies it when the row is
     * saved.
     */
    public LocationInfoDbModel(double lat, double lon, String city, String saveDate) {
        this.lat = lat;
        this.lon = lon;
        this.city = city;
        this.saveDate = saveDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }

    @Override
    public String toString() {
        return "LocationInfoDbModel{" +
                "id=" + id +
                ", lat=" + lat +
                ", lon=" + lon +
                ", city='" + city + '\'' +
                ", saveDate='" + saveDate + '\'' +
                '}';
    }

    public static class COLUMNS {
        public static final String saveDate = "saveDate";
    }
}
