/*
 * Lets the user walk down the directory tree from "/" and pick a folder. showDirectory rebuilds
 * the parallel names and paths lists for one directory and hands them to FileListAdapter.
 * onListItemClick uses the clicked index into paths to descend, which updates currentPath, or to
 * open a file through a VIEW intent. Confirm returns currentPath with result code 2 if it is
 * writable; otherwise it shows an alert.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyFileManager extends ListActivity {

    /**
     * names.get(i) is the label shown for paths.get(i). showDirectory always adds to both lists
     * together, so their indexes line up.
     */
    private List<String> names = null;
    private List<String> paths = null;
    private TextView pathText;
    private String rootPath = "/";
    private String currentPath = "/";
    /**
     * Outside the root, two entries come first: "b1" leading to rootPath and "b2" leading to the
     * parent. After them only non-hidden subdirectories are listed, and plain files are left out.
     * If listFiles gives null, the loop's NullPointerException is caught and a toast is shown, and
     * the list keeps the entries added before it.
     */
    private void showDirectory(String directory) {
        this.pathText.setText(directory);
        this.names = new ArrayList();
        this.paths = new ArrayList();
        File file = new File(directory);
        File[] listFiles = file.listFiles();
        if (!directory.equals(this.rootPath)) {
            this.names.add("b1");
            this.paths.add(this.rootPath);
            this.names.add("b2");
            this.paths.add(file.getParent());
        }
        try {
            for (File file2 : listFiles) {
                if (file2.isDirectory() && !file2.isHidden()) {
                    this.names.add(file2.getName());
                    this.paths.add(file2.getPath());
                }
            }
        } catch (NullPointerException e) {
            Toast.makeText(this, "This file can not use!!", 1).show();
        }
        FileListAdapter itemAdapter = new FileListAdapter(this, this.names, this.paths);
        setListAdapter(itemAdapter);
    }

    private String getMimeType(File file) {
        String name = file.getName();
        String substring = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
        String str = "*";
        if (substring.equals("m4a") || substring.equals("mp3") || substring.equals("mid") || substring.equals("xmf") || substring.equals("ogg") || substring.equals("wav")) {
            str = "audio";
        } else if (substring.equals("3gp") || substring.equals("mp4")) {
            str = "video";
        } else if (substring.equals("jpg") || substring.equals("gif") || substring.equals("png") || substring.equals("jpeg") || substring.equals("bmp")) {
            str = "image";
        }
        return str + "/*";
    }

    private void openFile(File file) {
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setAction("android.intent.action.VIEW");
        String mimeType = getMimeType(file);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        startActivity(intent);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        setContentView(R.layout.fileselect);
        this.pathText = (TextView) findViewById(R.id.mPath);
        ((Button) findViewById(R.id.buttonConfirm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only currentPath is checked. It starts as "/" and changes only through list
                // clicks.
                if (new File(MyFileManager.this.currentPath).canWrite()) {
                    Intent intent = new Intent(MyFileManager.this, ActivityMain.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("file", MyFileManager.this.currentPath);
                    intent.putExtras(bundle);
                    MyFileManager.this.setResult(2, intent);
                    MyFileManager.this.finish();
                    return;
                }
                Toast.makeText(MyFileManager.this, MyFileManager.this.getResources().getString(R.string.file_path_no_use), 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(MyFileManager.this);
                builder.setTitle(MyFileManager.this.getResources().getString(R.string.tips));
                builder.setMessage(MyFileManager.this.getResources().getString(R.string.file_path_no_use));
                builder.setPositiveButton(MyFileManager.this.getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        });
        ((Button) findViewById(R.id.buttonCancle)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyFileManager.this.finish();
            }
        });
        showDirectory(this.rootPath);
    }

    protected void onListItemClick(ListView listView, View view, int i, long j) {
        // i indexes the lists from the last showDirectory, which also built the adapter, so list
        // positions and entries match.
        File file = new File(this.paths.get(i));
        if (file.isDirectory()) {
            this.currentPath = this.paths.get(i);
            showDirectory(this.paths.get(i));
            return;
        }
        openFile(file);
    }
}
