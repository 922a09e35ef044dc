/*
 * Holds a moment's ID, texts, start date, duration and circular area, filled field by field after
 * construction from server JSON strings. The setters ignore placeholder values, leaving the field
 * at its default, and getDateAndLocationString builds a one-line label from the date and place
 * name.
 */
package fm.synq.kjartan.fido.MoJo.model;

import android.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MJMoment {
    public String momentID;
    public String name;
    public String location_name;
    public String description;

    /**
     * Null until a date string parses; duration and location_radius stay 0 and location_center
     * null unless set.
     */
    public Date beginning;
    public double duration;
    public Location location_center;
    public float location_radius;

    public MJMoment(String mID) {
        this.momentID = mID;
    }

    /**
     * Both an empty string and the text null leave beginning as it was; otherwise the UTC pattern
     * is parsed, and on failure the error is printed and beginning is likewise unchanged.
     */
    public void setBeginningFromDateString(String beginningString) {
        if (beginningString.equals("")) {
            return;
        } else if (beginningString.equals("null")) {
            return;
        } else {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                this.beginning = formatter.parse(beginningString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses like MJClip's location reader, the part between the first and any second colon split
     * on commas, but stores into location_center and leaves it unchanged instead of returning null
     * when the text is null or a part is exactly 0.
     */
    public void setLocationFromString(String locationString) {
        if (locationString == null) return;
        if (locationString.equals("null")) return;
        String [] splitString = locationString.split(":");
        String [] locationStrings = splitString[1].split(",");
        if (locationStrings[0].equals("0")) return;
        if (locationStrings[1].equals("0")) return;
        this.location_center = new Location("MoJo");
        this.location_center.setLatitude(Double.parseDouble(locationStrings[0]));
        this.location_center.setLongitude(Double.parseDouble(locationStrings[1]));
    }

    /**
     * Formats beginning in the default zone as yyyy-MM-dd, then " - ", then the location name. A
     * null location name is stored back as "". Throws if beginning is null.
     */
    public String getDateAndLocationString() {
        String retVal;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateString = formatter.format(this.beginning);
        if (dateString == null) {
            dateString = "";
        }
        if (this.location_name == null) {
            this.location_name = "";
        }
        if (this.location_name.length() == 0) {
            this.location_name = "";
        }
        retVal = dateString + " - " + this.location_name;
        return retVal;
    }

}
