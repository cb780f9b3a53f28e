/*
 * Turns parallel lists of display names and paths into icon-and-text rows for a file browser.
 * getView recycles rows through a holder and picks one of four bitmaps decoded once in the
 * constructor. The two sentinel names get localized back labels; every other row shows the path's
 * file name and asks the file system whether it is a directory.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Lists files and folders; the names "b1" and "b2" stand for going back
 * to the root and to the parent path.
 */
public class FileListAdapter extends BaseAdapter {

    private List<String> names;
    /**
     * Read at the same position as names, so both lists must be the same length.
     */
    private List<String> paths;
    private LayoutInflater   inflater;
    private Bitmap folderIcon;
    private Bitmap  fileIcon;
    private Bitmap backRootIcon;
    private Bitmap backPathIcon;

    public FileListAdapter(Context context, List<String> names, List<String> paths) {
        inflater = LayoutInflater.from(context);
        this.names = names;
        this.paths = paths;
        // Decoded once here and shared by every row, so binding never decodes images.
        this.backRootIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.back01);
        this.backPathIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.back02);
        this.folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
        this.fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc);
    }
    
    @Override
    public int getCount() {
        return names.size();
    }
    
    @Override
    public Object getItem(int pos) {
        // Returns the display name, and getItemId returns the position itself.
        return names.get(pos);
    }
    
    @Override
    public long getItemId(int pos) {
        return pos;
    }
    
    
    public View getView(int pos, View view, ViewGroup parent) {
        FileRowHolder row;
        if (view == null) {
            view = inflater.inflate(R.layout.file_row, null);
            row = new FileRowHolder();
			row.nameView = (TextView) view.findViewById(R.id.text);
			row.iconView = (ImageView) view.findViewById(R.id.icon);
            view.setTag(row);
        } else {
            row = (FileRowHolder) view.getTag();
        }
        File file = new File(paths.get(pos).toString());
        // The names list alone decides the back rows; their paths are not shown.
        if ( names.get(pos).toString().equals("b1") ) {
        	row.nameView.setText(view.getResources().getString(R.string.back_root));
        	row.iconView.setImageBitmap(backRootIcon);
        } else if(names.get(pos).toString().equals("b2")) {
            row.nameView.setText(view.getResources().getString(R.string.back_path));
            row.iconView.setImageBitmap(backPathIcon);
        } else
        {
	        // Ordinary rows show the last path segment from File.getName, not the entry in names.
	        row.nameView.setText(file.getName());
	        // isDirectory checks the file system on each bind; a path that does not exist gets the
	        // file icon.
	        if (file.isDirectory()) {
				row.iconView.setImageBitmap(folderIcon);
			} else {
				row.iconView.setImageBitmap(fileIcon);
			}
        }

        return view;
    }
    
    private class FileRowHolder {
        TextView nameView;
        ImageView iconView;
    }
}
