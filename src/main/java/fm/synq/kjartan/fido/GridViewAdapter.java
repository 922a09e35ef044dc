/*
 * Supplies grid cells for a list of clips, showing each clip's thumbnail, duration, selection
 * overlay and checkmark, and an uploaded marker. Cells are recycled through a ViewHolder stored as
 * the view tag. The adapter keeps a reference to its grid so updateItemForClip can redraw just the
 * visible cells, and it answers selection queries by scanning the whole list.
 */
package fm.synq.kjartan.fido;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fm.synq.kjartan.fido.MoJo.model.MJClip;

import java.util.ArrayList;
import java.util.Locale;

public class GridViewAdapter extends BaseAdapter {
	private Context context;
	private int layoutResourceId;
	/**
	 * The constructor and updateData replace this list outright, and a null list makes getCount
	 * and the selection scans throw.
	 */
	private ArrayList<MJClip> clips = new ArrayList<MJClip>();
	private GridView gridView;

	public GridViewAdapter(Context context, int layoutResourceId, ArrayList<MJClip> data, GridView gridView) {
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.clips = data;
		this.gridView = gridView;
	}

	public void updateData(ArrayList<MJClip> clips) {
		this.clips = clips;
		notifyDataSetChanged();
	}

	public void updateItemForClip(MJClip clip) {
		// Check if element is visible, if it is then update view
		int firstVisible = gridView.getFirstVisiblePosition();
		int lastVisible = gridView.getLastVisiblePosition();
		// Matching is by reference. Each visible position holding the clip is rebound onto its
		// existing child view, offset by firstVisible because getChildAt counts only laid-out
		// children.
		for (int idx = firstVisible; idx <= lastVisible; ++idx) {
			MJClip aClip = (MJClip) gridView.getItemAtPosition(idx);
			if (aClip == clip) {
				View view = gridView.getChildAt(idx-firstVisible);
				// getView rebinds the passed view in place, so its return value is not needed.
				gridView.getAdapter().getView(idx, view,gridView);
			}
		}
	}

	public int getNumSelectedClips() {
		int nSelected=0;
		for(MJClip clip : clips) {
			if (clip.getSelectedState())
				nSelected++;
		}
		return nSelected;
	}

	public ArrayList<MJClip> getSelectedClips() {
		ArrayList<MJClip> selectedClips = new ArrayList<MJClip>();
		for(MJClip clip : clips) {
			if (clip.getSelectedState())
				selectedClips.add(clip);
		}
		return selectedClips;
	}

	private String getDurationStringForClip(MJClip clip) {
		// Duration as string
		int seconds = (int)clip.duration % 60;
		int minutes = (int)clip.duration/60 % 60;
		String durationString;
		if(clip.duration >= 3600) {
			int hours = (int)clip.duration/3600;
			durationString = String.format(Locale.ENGLISH,"%01d:%02d:%02d",hours,minutes,seconds);
		}
		else
			durationString = String.format(Locale.ENGLISH,"%01d:%02d",minutes,seconds);
		return durationString;
	}

	@Override
	public int getCount() {
		return clips.size();
	}

	@Override
	public Object getItem(int position) {
		return clips.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell clips apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new cell inflates the layout through the context cast to an Activity, so context must
		// be an Activity; the holder caches the view lookups for reuse.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.cloudImage = (ImageView) convertView.findViewById(R.id.cloud_image);
			holder.durationText = (TextView) convertView.findViewById(R.id.durationText);
			holder.selectedOverlay = convertView.findViewById(R.id.selectedOverlay);
			// Overlay opacity is set once, at creation, because recycled cells keep it.
			holder.selectedOverlay.setAlpha(0.6f);
			holder.selectedCheckmark = (ImageView) convertView.findViewById(R.id.selectedCheckmark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MJClip clip = clips.get(position);
		if(clip.videoThumbnailPath != null) {
			Uri nextImageUri = Uri.parse(clip.videoThumbnailPath);
			holder.image.setImageURI(nextImageUri);
		} else {
			// Clearing the image stops a recycled cell from showing the previous clip's thumbnail.
			holder.image.setImageDrawable(null);
		}

		holder.durationText.setText(getDurationStringForClip(clip));
		holder.selectedOverlay.setVisibility(clip.getSelectedState() ? View.VISIBLE : View.INVISIBLE);
		holder.selectedCheckmark.setVisibility(clip.getSelectedState() ? View.VISIBLE : View.INVISIBLE);
		holder.cloudImage.setVisibility(clip.stateUploaded ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		ImageView cloudImage;
		TextView durationText;
		View selectedOverlay;
		ImageView selectedCheckmark;
	}

}
