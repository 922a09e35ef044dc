/*
 * Builds Clip records from the device's external video media store, giving each a UTC timestamp, a
 * "geo:" location string and a SHA-1 fingerprint. getLocalVideoFiles walks the query cursor row by
 * row and calls getTimestampFromUnixTime, getLocation and getCheckSum, which hands off to the
 * inner CheckSum class. The fingerprint hashes text built from the path, timestamp, modified time,
 * duration and size, not the file's bytes. Other helpers resolve a content URI to a file path and
 * strip a fixed URL prefix to leave a key.
 */
package fm.synq.kjartan.fido.MoJo.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import fm.synq.kjartan.fido.MoJo.model.Clip;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class FileUtil {

    private static final String VALUE_TRUE = "TRUE";
    private static final String VALUE_FALSE = "FALSE";

    /**
     * Queries every column of every video row with no filter or sort order, and looks up column
     * indices once before the loop. A null cursor or one with no rows yields an empty list.
     */
    public ArrayList<Clip> getLocalVideoFiles(final Context context) {
        final ArrayList<Clip> localClips = new ArrayList<Clip>();
        final ContentResolver videoResolver =  context.getContentResolver();
        final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final Cursor videoCursor = videoResolver.query(videoUri, null, null, null, null);

        if(videoCursor != null && videoCursor.moveToFirst()) {
            final int idColumn = videoCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            final int filePathColumn = videoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            final int dateTakenColumn = videoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
            final int dateModifiedColumn = videoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
            final int durationColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            final int latColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.LATITUDE);
            final int lonColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
            final int fileSizeColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);

            do {

                final long thisId = videoCursor.getLong(idColumn);
                final String thisFile = videoCursor.getString(filePathColumn);
                // DATE_TAKEN is parsed as epoch milliseconds. Without one, DATE_MODIFIED, in
                // seconds, stands in.
                final long thisDateTakenUnixTime = videoCursor.isNull(dateTakenColumn) ? videoCursor.getLong(dateModifiedColumn) * 1000 : Long.valueOf(videoCursor.getString(dateTakenColumn));
                final Date unixDate = new Date(thisDateTakenUnixTime);
                final String thisDateTaken = getTimestampFromUnixTime(unixDate);

                // Reading the seconds value as a double changes its text form: 1700000000 becomes
                // "1.7E9". That text is fed to the checksum, so changing how it is formatted
                // changes every fingerprint.
                final String thisDateModified = Double.toString(videoCursor.getDouble(dateModifiedColumn));
                final int thisDuration = videoCursor.getInt(durationColumn);
                // Coordinates become text such as "59.9" or "0.0". getLocation treats the pair
                // "0.0","0.0" as no location.
                final String thisLat = Double.toString(videoCursor.getDouble(latColumn));
                final String thisLon = Double.toString(videoCursor.getDouble(lonColumn));
                // Sizes get the same double formatting, so 2048 bytes becomes "2048.0" in the
                // checksum input.
                final String thisSize = Double.toString(videoCursor.getDouble(fileSizeColumn));

                final String thisLocation = getLocation(thisLat , thisLon);
                final String thisSha1sum = getCheckSum(thisFile ,thisDateTaken , thisDateModified , Integer.toString(thisDuration), thisSize);
                // MediaStore.Video.Media.DATA names the same column as the file path read above,
                // so the thumb path equals the file path.
                final String thisThumbPath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                final Clip thisClip = new Clip(thisId, thisFile, Clip.NONE, thisDateTaken, thisDuration, thisLocation, thisSha1sum, VALUE_TRUE, thisThumbPath);
                localClips.add(thisClip);

            } while(videoCursor.moveToNext());

        }

        if (videoCursor != null) {
            videoCursor.close();
        }

        return localClips;

    }

    /**
     * Projects only the DATA column of the given URI and returns its value from the first row. The
     * finally block closes the cursor whether the lookup returns or throws.
     */
    public String getRealPathFromURI(final Context context, final Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver()
                    .query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getLocation(final String latitude, final String longitude) {
        String p_location;

        // Exact string comparison means only both values being "0.0" gives an empty location. One
        // zero coordinate still yields a geo string, for example "geo:0.0,10.7".
        if (latitude.equals("0.0") && longitude.equals("0.0")) {
            p_location = "";
        } else {
            p_location = "geo:" + latitude + "," + longitude;
        }
        return p_location;
    }

    public String getCheckSum(final String mFileLocation, final String mDate, final String mDateModified, final String mDuration, final String mSize) {

        final CheckSum cs = new CheckSum(mFileLocation, mDate, mDateModified, mDuration, mSize);
        return cs.createSHA1Sum();

    }

    /**
     * Formats in UTC with millisecond precision and appends a literal Z. For example, new Date(0)
     * gives "1970-01-01T00:00:00.000Z". A new formatter is created on each call.
     */
    public String getTimestampFromUnixTime(final Date time) {
        final String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        final SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String timestamp = sdf.format(time) + "Z";
        return timestamp;
    }

    // Strips the storage host prefix from the URL, leaving the object key
    public String getKey(final String imageURL) {

        // Drops as many leading characters as the prefix has, without checking that the URL
        // actually starts with it. A URL shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        final String removeFromURL = "http://media-bucket.storage-host-one.example/";
        final int startIndex = removeFromURL.length();
        final int stopIndex = imageURL.length();
        final String key = imageURL.substring(startIndex, stopIndex);

        return key;
    }

    /**
     * Holds the five text fields that make up a clip's fingerprint. createSHA1Sum concatenates
     * them in a fixed order with no separators, so reordering the fields changes the hash.
     */
    public class CheckSum {

        MessageDigest md;
        StringBuffer sb;
        String outsum = "";
        String fileLocation;
        String startDate;
        String dateModified;
        String duration;
        String fileSize;

        public CheckSum(String mFileLocation, String mDate, String mDateModified, String mDuration, String mSize) {

            this.fileLocation = mFileLocation;
            this.startDate = mDate;
            this.dateModified = mDateModified;
            this.duration = mDuration;
            this.fileSize = mSize;
        }

        public String createSHA1Sum() {

            try {
                int nread;
                final byte[] dataBytes = new byte[1024];

                final MessageDigest md = MessageDigest.getInstance("SHA-1");
                // The joined text is UTF-8 encoded and streamed into the digest in chunks of up to
                // 1024 bytes.
                final InputStream is = IOUtils.toInputStream(fileLocation + startDate + dateModified + duration + fileSize, "UTF-8");

                while ((nread = is.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }

                final byte[] mdbytes = md.digest(); // convert the bytes to hex format

                sb = new StringBuffer("");

                for (int i = 0; i < mdbytes.length; i++) {
                    // Masking yields 0 to 255, and adding 0x100 forces three hex digits so that
                    // substring(1) keeps a zero-padded pair. For example, byte 0x0a becomes 0x10a,
                    // then "10a", then "0a". The 20 digest bytes give 40 characters.
                    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100,16).substring(1));
                }

                outsum = sb.toString();


            } catch (IOException e) {
                e.printStackTrace();
            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // If hashing throws, this returns whatever outsum already held, which on a fresh
            // instance is its initial empty value.
            return outsum;
        }
    }
}
