/*
 * Backs a drag-reorderable grid of the apps inside one folder, building each cell from a shared
 * list of FolderAppInfo and launching the app on a tap that did not turn into a drag. The context
 * must be KidDesktopManageMenticonActivity: the adapter reads that activity's folderGrid drag
 * state, and on reorder it applies every move to the entry list of the folder at
 * activity.folderIndex, so that list stays in the same order as items. The drag grid drives it
 * through DragOperations: setHideItem blanks the cell being dragged, reorderItems moves the data,
 * and hideLastItem blanks the last cell for a single getView pass.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class FolderGridAdapter2 extends BaseAdapter implements DragOperations {

    private KidDesktopManageMenticonActivity activity;
    private List<FolderAppInfo>              items;
    private LayoutInflater                   inflater;
    /**
     * Index of the cell drawn invisible while it is being dragged; -1 matches no position, so
     * nothing is hidden.
     */
    private int                              hiddenPosition = -1;
    /**
     * Holds the bitmap most recently decoded from assets and is overwritten on each asset load.
     */
    private Bitmap cachedBitmap;
    private Context context;
    /**
     * One-shot flag: when set, the next getView for the last position hides that cell and clears
     * the flag.
     */
    public boolean hideLastItem;

    public FolderGridAdapter2(Context context, List<FolderAppInfo> items) {
        super();
        this.context = context;
        // The cast throws ClassCastException for any other context, so this adapter can only be
        // built from that activity.
        activity = (KidDesktopManageMenticonActivity) context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FolderAppInfo info = items.get(position);
        // A fresh view is inflated on every call and convertView is ignored, so each cell starts
        // visible with only its own click listener.
        final View folderItemView = inflater.inflate(
                R.layout.folder_in_grid_item, null);
        ImageView icon = (ImageView)folderItemView.findViewById(R.id.vp_kid_apps);
        TextView name = (TextView)folderItemView.findViewById(R.id.item_text);
        // Items without a drawable fall back to decoding their icon from the app's assets, using
        // the icon URL as the asset path.
        if(items.get(position).getAppIcon() == null){
            icon.setImageBitmap(getImageFromAssetsFile(context, items.get(position).getAppIconUrl()));
        }else{
            icon.setImageDrawable(items.get(position).getAppIcon());
        }
        name.setText(items.get(position).getAppName());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid's drag is ended before its dragged flag is read, so the check below
                // sees the outcome of this touch.
                activity.folderGrid.onStopDrag();
                // only launch when the touch did not turn into a drag
                if (!activity.folderGrid.dragging) {
                        launchApp(info);
                }
            }
        });
        // INVISIBLE rather than GONE keeps the cell's space, leaving a gap in the grid where the
        // dragged item sits.
        if (position == hiddenPosition) {
            folderItemView.setVisibility(View.INVISIBLE);
        }
        // Clearing the flag here hides the last cell for one getView pass only; a later redraw
        // shows it again unless setHideLastitem is called again.
        if (hideLastItem && position == items.size() - 1) {
            folderItemView.setVisibility(View.INVISIBLE);
            hideLastItem = false;
        }

        return folderItemView;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        items.size();
        hideLastItem = false;
        FolderAppInfo info = items.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // The folder's stored entry list gets the same swaps so both lists keep one order; it must
        // have at least as many elements as items, or the swaps go out of bounds.
        List<String> list = activity.apps.get(activity.folderIndex).getFolderEntry().getmEntry();
        String info1 = list.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(list, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(list, i, i - 1);
            }
        }
        items.set(newPosition, info);
        list.set(newPosition, info1);
    }

    @Override
    public void setHideItem(int hidePosition) {
        // Passing -1 ends any hiding and also cancels a pending last-item hide.
        if (hidePosition == -1) {
            hideLastItem = false;
        }
        this.hiddenPosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void newFolder(int oldPosition, int newPosition) {

    }
    @Override
    public void deleteOldItem(final int itemIndex) {
        // Removes from the activity's top-level app list, not from this adapter's items, then
        // redraws.
        activity.apps.remove(itemIndex);
        notifyDataSetChanged();
    }
    @Override
    public void setShowBgItem(int mOldPosition, int mNewPosition) {

    }
    @Override
    public void deleteFolderItem(final int itemIndex, boolean notify) {
    }

    public void setHideLastitem(boolean hide){
        hideLastItem = hide;
    }
    /**
     * Opens the named asset, decodes it into cachedBitmap and returns a copy made by
     * createScaledBitmap at the same width and height.
     */
    public Bitmap getImageFromAssetsFile(Context context,String fileName) {

        Resources r = context.getResources();
        AssetManager am = r.getAssets();
        try {
            InputStream is = am.open(fileName);
            cachedBitmap  = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap myBm = Bitmap.createScaledBitmap(cachedBitmap,cachedBitmap.getWidth(), cachedBitmap.getHeight(), false);
        return myBm;
    }

    private void launchApp(FolderAppInfo appInfo) {
        // isFastDoubleClick gates the launch, so a second tap in quick succession does nothing.
        if (!UiUtils.isFastDoubleClick()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Only activities of other packages get the launcher category and the new-task flags;
            // an activity of this same app starts in the current task.
            if (!appInfo.getAppPackageName().equals(context.getPackageName())) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            ComponentName componentName = new ComponentName(appInfo.getAppPackageName(), appInfo.getAppMainClassName());
            intent.setComponent(componentName);
            context.startActivity(intent);
            ((BaseActivity)context).transitionAnimation();
        }
    }
}
