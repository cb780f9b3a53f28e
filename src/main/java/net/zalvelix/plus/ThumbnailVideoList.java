/*
 * Lists the files in a subfolder of ActivityMain.documentsPath with thumbnails and opens a tapped
 * file in an outside viewer once the media scanner returns its content URI. A tap stores
 * selectedPosition, sets pendingView and opens a new MediaScannerConnection;
 * onMediaScannerConnected scans that file, and onScanCompleted, back on the UI thread, launches
 * ACTION_VIEW with the URI and closes the connection. scanner, pendingView and selectedPosition
 * carry state between these steps; onStop closes any open connection and onStart clears
 * pendingView. The static instance serves as context and client for each connection.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailVideoList extends Activity implements MediaScannerConnection.MediaScannerConnectionClient {
	private ListView listView;
	private VideoListAdapter adapter;

	/**
	 * One item per directory entry; the adapter reads this list directly.
	 */
	private List<VideoItem> videoItems = new ArrayList<VideoItem>();
	private MediaScannerConnection scanner = null;
	private boolean pendingView = false;
	/**
	 * -1 until a row is tapped.
	 */
	private int selectedPosition = -1;

	public static ThumbnailVideoList instance;

	private static String VIDEO_MIME = "video/*";
	private static String IMAGE_MIME = "image/jpeg";

	/**
	 * list() returns null when the folder is missing or unreadable, leaving the list empty. Ids
	 * follow list() order; name and catalog both hold the file name, and the sort key holds the
	 * full path used for thumbnails and scanning.
	 */
	private void initList(){
		final File saveDirectory = new File(ActivityMain.documentsPath, "SmartbearS Plus");
		String[] fileNames = saveDirectory.list();
		if (fileNames != null) {
			for (int i=0; i<fileNames.length; i++) {
				String name = fileNames[i];
				VideoItem item=new VideoItem();
				item.setId(i);
				item.setName(name);
				item.setCatalog(name);
				String strFullFilename = ActivityMain.documentsPath + "/SmartbearS Plus/" + name;
				System.out.println("getThumbnailVideo, strFullFilename=" + strFullFilename);
				item.setSortKey(strFullFilename);
				videoItems.add(item);
			}
		}
		adapter=new VideoListAdapter(this);
        listView=(ListView)findViewById(R.id.lst_thumbnailvideo);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.thumbnail_video);
		initList();
	}
	
	public void onMediaScannerConnected() {
		if (selectedPosition < 0) {
			return;
		}

		if (videoItems.get(selectedPosition).getSortKey().endsWith("jpg"))
			scanner.scanFile(videoItems.get(selectedPosition).getSortKey(), IMAGE_MIME);
		else
			scanner.scanFile(videoItems.get(selectedPosition).getSortKey(), VIDEO_MIME);
	}

	public void onScanCompleted(final String path, final Uri uri) {
		// The scanner calls back on another thread; scanner is only read and replaced on the main one.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ignored once onStop has ended the connection, or when a newer tap chose another file,
				// so that tap's connection stays open for its own scan.
				if (scanner == null || !path.equals(videoItems.get(selectedPosition).getSortKey())) {
					return;
				}
				// The finally closes and clears the connection even if startActivity throws.
				try {
					// Only the first completion after a tap opens a viewer; onStart clears the
					// flag so returning to this screen opens nothing.
					if (pendingView) {
						pendingView = false;
						// A null URI opens nothing, but the connection is still closed.
						if (uri != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							startActivity(intent);
						}
					}
				} finally {
					scanner.disconnect();
					scanner = null;
				}
			}
		});
	}

	@Override
	protected void onStart() {
		instance = this;
		pendingView = false;
		super.onStart();
	}
	@Override
	protected void onStop() {
		// Closing here ties each connection to the visible activity.
		if (scanner != null) {
			scanner.disconnect();
			scanner = null;
		}
		super.onStop();
	}

	private class VideoListAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;
		
		public VideoListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return videoItems.size();
		}

		@Override
		public Object getItem(int position) {
			return videoItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through ViewHolder; the position tag is reset on every bind so a
			// click reads the row currently shown.
			VideoItem item=(VideoItem) getItem(position);
			ViewHolder holder = null;
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.thumbnail_video_item, null);
				holder = new ViewHolder();
				holder.layout = (LinearLayout)convertView.findViewById(R.id.layout_item);
				holder.thumbnail = (ImageView)convertView.findViewById(R.id.videoImage);
				holder.titleText = (TextView)convertView.findViewById(R.id.videoTitleText);
				holder.durationText = (TextView)convertView.findViewById(R.id.videoDurationText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.layout.setTag(new Integer(position));
			holder.layout.setOnClickListener(clickListener);
			Bitmap bMap;
			// Each thumbnail is built once, scaled to 100 by 100, and cached on its item for later
			// binds.
			if (item.getBitmap() != null) {
				bMap = item.getBitmap();
			} else {
				bMap = ThumbnailUtils.createVideoThumbnail(item.getSortKey(), MediaStore.Images.Thumbnails.MINI_KIND);
				bMap = ThumbnailUtils.extractThumbnail(bMap, 100, 100);
				item.setBitmap(bMap);
			}
			holder.thumbnail.setImageBitmap(bMap);
			holder.titleText.setText(item.getCatalog());
			return convertView;
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag holds the row's position, set in getView.
				int index = (Integer)v.getTag();
				selectedPosition = index;
				if (selectedPosition < 0) {
					return;
				}
				pendingView = true;
				// Any earlier connection is closed first, so only the latest tap's scan can open a
				// viewer.
				if (scanner != null) {
					scanner.disconnect();
				}
				// Uses the activity as both context and client, so its callbacks receive the scan.
				scanner = new MediaScannerConnection(instance, instance);
				scanner.connect();
			}
			
		};
		
		public final class ViewHolder{
			public LinearLayout layout = null;
			public ImageView thumbnail = null;
			public TextView titleText = null;
			public TextView durationText = null;
		}
	}
}
