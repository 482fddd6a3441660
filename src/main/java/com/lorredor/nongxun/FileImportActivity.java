/*
 * Lets the user pick up to nine images from the device's media store and returns their paths to
 * the calling screen. A background task queries all PNG and JPEG images, groups them by parent
 * directory, and the grid first shows those directories. Tapping a directory switches the same
 * adapter to its images (file mode), where taps toggle selection; Back in file mode returns to the
 * directory list instead of leaving. The done button packs the selected paths into CheckedFile
 * objects as the result.
 */
package com.lorredor.nongxun;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.model.CheckedFile;
import com.lorredor.model.PictureDescriptor;
import com.lorredor.ui.PictureGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileImportActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    public static final String FILE_PATH_KEY = "file_path_key";
    /**
     * Number of images the caller already has, read from the launching intent; it counts toward
     * the limit of nine.
     */
    public static final String SIZE_KEY = "size_key";
    public static final int RESULT_CODE_FILE_IMPORT_SUCCESS = 1;

    private GridView pictureGrid;
    private PictureGridAdapter pictureGridAdapter;
    private ArrayList<PictureDescriptor> pictureDirectories;
    
    /**
     * Selected paths in tap order; it mirrors the check states held in the adapter and is what the
     * done button returns.
     */
    private ArrayList<String> checkedPicturePaths;
    
    /**
     * True while the grid shows one directory's images, false while it shows the directory list;
     * onBackPressed uses it.
     */
    private boolean isFileMode = false;
    private boolean isDeleteRequested = false;
    private int selectedSize = 0;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_import);
        init();
        // Read after init, which is still in time because the scan started in init runs
        // asynchronously and no tap can occur before this returns.
        selectedSize = getIntent().getIntExtra(SIZE_KEY, 0);
    }

    @Override
    protected void init() {
        initBack();
        checkedPicturePaths = new ArrayList<String>();
        pictureGridAdapter = new PictureGridAdapter(this);
        checkedPicturePaths = new ArrayList<String>();
        pictureDirectories = new ArrayList<PictureDescriptor>();
        pictureGrid = (GridView) findViewById(R.id.file_grid);
        TextView btnComplete = (TextView)findViewById(R.id.done_btn);
        btnComplete.setOnClickListener(this);
        pictureGrid.setOnItemClickListener(this);
        pictureGrid.setAdapter(pictureGridAdapter);
        
        ScanPictureTask scanPictureTask = new ScanPictureTask();
        // The empty map is handed to the task, which fills it with one entry per directory.
        scanPictureTask.execute(new HashMap<String, PictureDescriptor>());
        
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.done_btn:
            Intent intent = new Intent();
            ArrayList<CheckedFile> data = new ArrayList<CheckedFile>();
            int size = checkedPicturePaths.size();
            for (int idx = 0; idx < size; idx++) {
                CheckedFile file = new CheckedFile();
                file.setFilePath(checkedPicturePaths.get(idx));
                data.add(file);
            }
            intent.putParcelableArrayListExtra(FILE_PATH_KEY, data);
            setResult(RESULT_OK, intent);
            finish();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
        switch (parent.getId()) {
        case R.id.file_grid:
            // The tapped cell's ViewHolder tag carries the descriptor it shows, so the item is
            // found from the view rather than from the position.
            PictureGridAdapter.ViewHolder holder = (PictureGridAdapter.ViewHolder) view.getTag();
            PictureDescriptor descriptor = holder.descriptor;
            if (!descriptor.isFile()) {
                pictureGridAdapter.setData(descriptor.getChilds());
                pictureGrid.smoothScrollToPosition(0);
                isFileMode = true;
            } else {
                String filePath = holder.descriptor.getFilePath();
                // A null check state means the path was never toggled and counts as unchecked.
                if(pictureGridAdapter.getCheckState(filePath) != null && pictureGridAdapter.getCheckState(filePath)) {
                    pictureGridAdapter.setCheckState(filePath, false);
                    checkedPicturePaths.remove(filePath);
                    
                } else {
                    // Example: a caller with 6 images and 3 already selected here gives 9, so the
                    // tap is refused; the break leaves the switch and skips the adapter refresh.
                    if(checkedPicturePaths.size() + selectedSize  == 9) {
                        Toast.makeText(getApplicationContext(), "图片不能超过9张", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    checkedPicturePaths.add(filePath);
                    pictureGridAdapter.setCheckState(filePath, true);
                }
                pictureGridAdapter.notifyDataSetChanged();
            }
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // In file mode Back shows the directory list again and scrolls it to the top; only from
        // the directory list does it close the activity.
        if(isFileMode) {
            pictureGridAdapter.setData(pictureDirectories);
            isFileMode = false;
            pictureGrid.smoothScrollToPosition(0);
            pictureGrid.setSelection(0);
            pictureGrid.requestFocusFromTouch();
            pictureGrid.setSelection(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Scans the media store off the UI thread and publishes the grouped directories to the grid,
     * with a progress dialog shown during the scan.
     */
    private class ScanPictureTask extends AsyncTask<HashMap<String, PictureDescriptor>, Integer, Boolean> {
        
        private HashMap<String, PictureDescriptor> directories;

        @Override
        protected void onPreExecute() {
            if(mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(FileImportActivity.this);
            }
            mProgressDialog.show();
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(HashMap<String, PictureDescriptor>... params) {
            // Keeps the caller's map in a field so onPostExecute can read what doInBackground
            // built.
            directories = params[0];
            Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
            ContentResolver resolver = getContentResolver();
            // Selects images whose MIME type is image/png or image/jpeg, sorted by modification
            // time, so each directory's children are added oldest first.
            Cursor cursor = resolver.query(imgUri,
                    null,
                    MediaStore.Images.Media.MIME_TYPE + "=" + " ?" + " or " +
                    MediaStore.Images.Media.MIME_TYPE + "=" + " ?",
                    new String[]{"image/png","image/jpeg"},
                    MediaStore.Images.Media.DATE_MODIFIED);
            if (cursor != null) {
                // Group the images by their parent directory
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    PictureDescriptor picture = new PictureDescriptor(filePath);

                    File file = new File(filePath);
                    String parent = file.getParent();
                    
                    // The first image seen in a directory creates its descriptor; later ones are
                    // appended to it.
                    if(!directories.containsKey(parent)) {
                        PictureDescriptor parentDir = new PictureDescriptor(parent);
                        parentDir.addChild(picture);
                        directories.put(parent, parentDir);
                    } else {
                        PictureDescriptor parentDir = directories.get(parent);
                        parentDir.addChild(picture);
                    }
                }
                cursor.close();
                return true;
            }
            // A null cursor means the query could not be run; onPostExecute then shows an empty
            // directory list.
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if(mProgressDialog != null) {
                mProgressDialog.cancel();
            }
            if(result) {
                // Directories are added in the HashMap's iteration order, which does not follow
                // any sort.
                Set<String> keySet = directories.keySet();
                Iterator<String> iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    FileImportActivity.this.pictureDirectories.add(directories.get(key));
                }
            }
            pictureGridAdapter.setData(pictureDirectories);
            isFileMode = false;
        }
    }
}
