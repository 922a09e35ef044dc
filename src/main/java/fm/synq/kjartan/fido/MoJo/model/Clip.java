/*
 * Holds the fields of one recorded video clip: file id and name, uuid, start time, an integer
 * duration, location, checksum, a present flag and a thumbnail path. ServerController.postClip
 * reads the start time, the duration in seconds, the location and the checksum to create the clip
 * on the server. The State field tracks local, uploading or uploaded, and only the full
 * constructor sets it.
 */
package fm.synq.kjartan.fido.MoJo.model;

public class Clip {
	public static final String NOWHERE = "";
    public static final String NONE = "none";
    private static final String VALUE_TRUE = "TRUE";
    private static final String VALUE_FALSE = "FALSE";

    long _file_id;
	String _file_name;
	String _uuid;
	String _startTime;
	int _duration;
	String _location;
    String _original_sha1sum;
    String _filePresent;
    String _thumbnailPath;
    public String response;
    public int responseCode;

    public int toastDuration = 0;
    public ClipState State;
    public enum ClipState {
        LOCAL, UPLOADING, UPLOADED};

	/**
	 * Leaves every field at its default, so State and the present flag stay null until set.
	 */
	public Clip() {
	}

	public Clip(long mId, String mFilename, String mUuid, String mStartTime,
		int mDuration, String mLocation, String mSha1sum, String mFilePresent,
            String thumbnailPath) {
		setFileId(mId);
		setFileName(mFilename);
		setUuid(mUuid);
		setStartTime(mStartTime);
		setDuration(mDuration);
		setLocation(mLocation);
        setOriginalSha1sum(mSha1sum);
		setFilePresent(mFilePresent);

        // A clip from the full constructor always starts as LOCAL; the thumbnail path has no
        // setter and is only set here.
        State = ClipState.LOCAL;
        _thumbnailPath = thumbnailPath;
	}

	public long getFileId() {
		return _file_id;
	}

	public void setFileId(long id) {
		this._file_id = id;
	}

	public String getFileName() {
		return _file_name;
	}

	public void setFileName(String _file_name) {
		this._file_name = _file_name;
	}

	public String getUuid() {
		return _uuid;
	}

	public void setUuid(String uuid) {
		this._uuid = uuid;
	}

	public String getStartTime() {
		return _startTime;
	}

	public void setStartTime(String startTime) {
		this._startTime = startTime;
	}

	public int getDuration() {
		return _duration;
	}

	/**
	 * Divides the stored integer by 1000, so 2500 gives 2.5; postClip sends this value as text.
	 */
	public double getDurationSecs() {
		return ((double) _duration / 1000.0);
	}

	public void setDuration(int duration) {
		this._duration = duration;
	}

	public String getLocation() {
		return _location;
	}

	public void setLocation(String _location) {
		this._location = _location;
	}

    public String getOriginalSha1sum() {
        return _original_sha1sum;
    }

    public void setOriginalSha1sum(String _original_sha1sum) {
        this._original_sha1sum = _original_sha1sum;
    }

	public String isFilePresent() {
		return _filePresent;
	}

	public void setFilePresent(String filePresent) {
		// Only the exact text TRUE is kept as TRUE; anything else, such as lowercase true, is
		// stored as FALSE, and a null argument throws.
		if (filePresent.equals(VALUE_TRUE))
			this._filePresent = VALUE_TRUE;
		else
			this._filePresent = VALUE_FALSE;
	}

    public String getThumbnailPath() {
        return _thumbnailPath;
    }
}
