/*
 * Represents a clip as the server lists it, built from the raw strings of one JSON element. The
 * constructor parses the UTC timestamp, the duration as a double and the location text; the file
 * path, thumbnail fields and uploaded flag are left for other code to fill. ServerController reads
 * videoFilePath to pick the file it uploads, and a selection flag starting false is kept for
 * callers.
 */
package fm.synq.kjartan.fido.MoJo.model;

import android.graphics.Bitmap;
import android.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MJClip {
    public String clipID;
    public String fileID;
    public Date beginning;
    public double duration;
    public Location location;
    public String videoFilePath;
    public String videoThumbnailPath;
    public Bitmap videoThumbnail;
    public boolean stateUploaded;
    private boolean selectedState;

    public MJClip(String cID, String fID, String beginningString, String durationString, String locationString) {
        this.clipID = cID;
        this.fileID = fID;
        // Times are read as UTC, matching the literal Z at the end of the pattern. If parsing
        // fails, the error is printed and beginning stays null.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.beginning = formatter.parse(beginningString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Non-numeric duration text, including the string null, makes parseDouble throw here.
        this.duration = Double.parseDouble(durationString);
        this.location = getLocationFromString(locationString);
        this.selectedState = false;
    }

    /**
     * Takes the text between the first and any second colon and splits it on commas into latitude
     * and longitude, so x:59.9,10.7 gives 59.9 and 10.7. Returns null for null, the text null, or
     * when either part is exactly 0; 0.0 is not caught by that check. Text without a colon throws.
     */
    private Location getLocationFromString(String locationString) {
        if (locationString == null) return null;
        if (locationString.equals("null")) return null;
        String [] splitString = locationString.split(":");
        String [] locationStrings = splitString[1].split(",");
        if (locationStrings[0].equals("0")) return null;
        if (locationStrings[1].equals("0")) return null;
        Location returnLocation = new Location("MoJo");
        returnLocation.setLatitude(Double.parseDouble(locationStrings[0]));
        returnLocation.setLongitude(Double.parseDouble(locationStrings[1]));
        return returnLocation;
    }
    public String getVideoFilePath() {
        return videoFilePath;
    }

    public boolean getSelectedState() {
        return selectedState;
    }
    public void setSelectedState(boolean setState) {
        this.selectedState = setState;
    }

    @Override
    public String toString() {
        return "ClipID: " + clipID + " beginning: " + beginning + " duration: " + duration + " location: " + location;
    }
}
