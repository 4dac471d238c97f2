/*
 * Lets a parent set one kid's web access mode and maintain the list of websites that kid may
 * visit. The kid comes from the launching intent. A loader fills the in-memory websites list, and
 * the adapter turns that list into a header row followed by one row per website. Dialogs and row
 * controls change that list and selectedWebsite in memory, and onPause writes additions and edits
 * to the database. Deletions and mode changes are written at once. A background favicon downloader
 * reports finished files through faviconHandler on the main thread, which adds them to
 * faviconPaths and refreshes the list.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.WebAccessMode;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.utils.FaviconDownloader;
import com.ralnoro.iwawahome2.utils.FaviconUtils;
import com.ralnoro.iwawahome2.utils.UrlFixer;
import com.ralnoro.iwawahome2.utils.WebsiteLoader;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ParentInternetActivity extends AdSupportActivity
        implements LoaderManager.LoaderCallbacks<List<Favorite>>, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Used as the log tag when hiding the keyboard fails.
     */
    private final static String TAG = ParentInternetActivity.class.getSimpleName();

    /**
     * Required intent extra. Without it the activity redirects to the parent homepage and none of
     * the other fields are set up.
     */
    private Kid kid;
    /**
     * Starts as UNDEFINED, so the first configuration change that carries any real orientation
     * also rebuilds the adapter.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private RecyclerView recyclerView;
    private View progressView;
    private FaviconDownloader faviconDownloader;
    /**
     * Paths of favicon files known to exist on disk. Loaded at start and appended to as downloads
     * finish. A URL's favicon is shown only when its path is in this list.
     */
    private List<String> faviconPaths;
    /**
     * The working copy being edited. It is null until the loader delivers, and it is the source
     * for both the adapter rows and what onPause saves.
     */
    private List<Favorite> websites;
    /**
     * The website whose overflow menu was opened last. Edit, delete and open act on it.
     */
    private Favorite selectedWebsite;
    private WebsiteAdapter adapter;
    /**
     * Maps a URL to its favicon file once that file is known to exist. It is cleared on every load
     * and filled lazily while binding rows.
     */
    private HashMap<String, String> faviconPathByUrl = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_internet);

        kid = getIntent().getParcelableExtra("kid");
        if (kid == null) {
            startFunction("parent_homepage");
            return;
        }
        // Order matters here. onLoadFinished calls ensureFavicon, which needs faviconPaths and the
        // downloader, and it also calls adapter.initItemData. So both must exist before the loader
        // is started.
        initFavicons();
        initViews();
        startHideBarsTimer();
        getSupportLoaderManager().initLoader(0, null, ParentInternetActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the parent homepage instead of just finishing. Leaving still runs
        // onPause, which saves the list.
        startFunction("parent_homepage");
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSoftInput();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persist the list: new websites are inserted, existing ones updated
        if (websites != null) {
            for (Favorite favorite : websites) {
                String id = favorite.getId();
                if (id == null || id.equals(DatabaseManager.defaultId)) {
                    id = getDatabase().insertWebsite(favorite);
                    favorite.setId(id);
                } else {
                    getDatabase().updateWebsite(favorite);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (faviconDownloader != null) {
            // Stops the favicon thread so it does not keep posting to this activity after it is
            // destroyed.
            faviconDownloader.interrupt();
            faviconDownloader = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rows are rebuilt only when the orientation actually changes. The first visible position
        // and its pixel offset are captured first. For example, item 3 with its top at -40 is
        // restored to item 3 shifted up 40 px. With no rows yet there is no view and no offset.
        if (orientation != newConfig.orientation) {
            if (recyclerView != null && adapter != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                View firstVisibleView = layoutManager.findViewByPosition(firstVisiblePosition);
                float topOffset = firstVisibleView != null ? firstVisibleView.getTop() : 0;

                // A fresh adapter makes the list create new view holders instead of reusing rows
                // laid out for the old orientation.
                adapter = new WebsiteAdapter();
                adapter.initItemData();
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);

                layoutManager.scrollToPositionWithOffset(firstVisiblePosition, (int) topOffset);
            }
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String mode = kid.getWebAccessMode();
        if (mode == null || mode.equals(WebAccessMode.LIMIT.toString())) {
            Favorite website = (Favorite) buttonView.getTag();
            if (website != null) {
                String status = isChecked ? AccessStatus.ENABLE.toString() : AccessStatus.DISABLE.toString();
                website.addOrAlterAuthStatus(kid.getId(), status);
            }
        }
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, int checkedId) {
        String mode = null;
        if (checkedId == R.id.rbtn_limited) {
            mode = WebAccessMode.LIMIT.toString();
        } else if (checkedId == R.id.rbtn_full) {
            mode = WebAccessMode.FULL.toString();
        } else if (checkedId == R.id.rbtn_forbid) {
            mode = WebAccessMode.FORBID.toString();
        }
        String originMode = kid.getWebAccessMode();
        // The header's bindItem also triggers this listener with the current mode. The inequality
        // test keeps those calls from saving anything. A real change is written to the database
        // immediately, not in onPause.
        if (mode != null && !mode.equals(originMode)) {
            kid.setWebAccessMode(mode);
            getDatabase().saveKidWebAccessMode(kid.getId(), mode);
            // The refresh is posted rather than run directly, so the list is not re-bound while
            // the radio group is still dispatching this change. It re-binds every row because the
            // checkbox state depends on the mode.
            group.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.btn_add) {
            // Passing null name and url opens the dialog in add mode.
            EditWebsiteDialog.newInstance(null, null).show(getFragmentManager(), "add-website-dialog");
        } else if (id == R.id.iv_overflow) {
            // The popup is posted, so it opens after the click has been handled.
            v.post(new Runnable() {
                @Override
                public void run() {
                    showPopupMenu(v);
                }
            });
        }
    }

    private void showPopupMenu(final View v) {
        // The tag is the Favorite that WebsiteViewHolder.bindItem set on the overflow button.
        selectedWebsite = (Favorite) v.getTag();
        PopupMenu popup = new PopupMenu(ParentInternetActivity.this, v);
        popup.getMenuInflater().inflate(R.menu.parent_internet_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.menu_open:
                        try {
                            String url = selectedWebsite.getUrl();
                            // An empty URL opens nothing. Otherwise the scheme is normalized and
                            // the URL is handed to any app that can view it. A failure, such as no
                            // app handling the intent, is only printed.
                            if (url != null && !"".equals(url)) {
                                url = UrlFixer.fixUrlSchema(url);
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.menu_edit:
                        // Prefilled with the current values, so the dialog opens in edit mode and
                        // confirms through doEditWebsite on selectedWebsite.
                        EditWebsiteDialog.newInstance(selectedWebsite.getName(),
                                selectedWebsite.getUrl())
                                .show(getFragmentManager(), "edit-website-dialog");
                        break;
                    case R.id.menu_delete:
                        DeleteWebsiteDialog.newInstance().show(getFragmentManager(), "delete-website-dialog");
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });
        popup.show();
    }

    /**
     * Confirmation for deleting selectedWebsite. The host must be a ParentInternetActivity because
     * OK casts getActivity() and calls doDeleteWebsite. Cancel just closes the dialog.
     */
    public static class DeleteWebsiteDialog extends BaseDialogFragment {
        public static DeleteWebsiteDialog newInstance() {
            DeleteWebsiteDialog fragment = new DeleteWebsiteDialog();
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_str)
                    .setMessage(R.string.sure_delete_website)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ParentInternetActivity) getActivity()).doDeleteWebsite();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();

            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Touching outside does not close the dialog, so only its buttons or Back dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            setRetainInstance(true);
            return dialog;

        }
    }

    /**
     * One dialog handles both adding and editing a website. The mode is fixed by its arguments,
     * and the result goes to the host activity.
     */
    public static class EditWebsiteDialog extends BaseDialogFragment {
        private EditText nameInput;
        private EditText urlInput;

        public static EditWebsiteDialog newInstance(String name, String url) {
            EditWebsiteDialog fragment = new EditWebsiteDialog();
            Bundle args = new Bundle();
            args.putString("name", name);
            args.putString("url", url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String name = getArguments().getString("name");
            String url = getArguments().getString("url");
            // Add mode is chosen when both arguments are empty, as with newInstance(null, null)
            // from the add button. Any prefilled value means edit mode.
            final boolean isAdd = TextUtils.isEmpty(name) && TextUtils.isEmpty(url);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View customView = inflater.inflate(R.layout.parent_internet_edit, null);
            nameInput = (EditText) customView.findViewById(R.id.et_name);
            urlInput = (EditText) customView.findViewById(R.id.et_address);
            if (!TextUtils.isEmpty(name)) {
                nameInput.setText(name);
            }
            if (!TextUtils.isEmpty(url)) {
                urlInput.setText(url);
            }
            // The buttons get null listeners here because they only exist once the dialog is
            // shown. Real handlers are installed in onShow.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(customView)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            if (isAdd) {
                alertDialog.setTitle(R.string.add);
            } else {
                alertDialog.setTitle(R.string.edit);
            }
            // 设置dialog显示监听器，对positive按钮的点击事件设置
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // 对positive按钮的点击事件设置，使点击后不自动消失
                    Button posiButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    posiButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Both inputs are trimmed and checked in order, name first and then
                            // URL. The first empty one gets an error and the dialog stays open.
                            String name = nameInput.getText().toString().trim();
                            if (TextUtils.isEmpty(name)) {
                                nameInput.setError(getString(R.string.the_name_cannot_be_empty));
                                return;
                            } else {
                                String url = urlInput.getText().toString().trim();
                                if (TextUtils.isEmpty(url)) {
                                    urlInput.setError(getString(R.string.url_cannot_be_empty));
                                    return;
                                } else {
                                    if (isAdd) {
                                        ((ParentInternetActivity) getActivity()).doAddWebsite(name, url);
                                    } else {
                                        ((ParentInternetActivity) getActivity()).doEditWebsite(name, url);
                                    }
                                    // The keyboard is hidden before dismissing. The 200 ms delay
                                    // lets that request go out while nameInput still has a window
                                    // token.
                                    hideKeyboard();
                                    v.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EditWebsiteDialog.this.dismiss();
                                        }
                                    }, 200);
                                }
                            }
                        }
                    });

                    Button negiButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    negiButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Cancel follows the same hide-then-delayed-dismiss order as OK, and
                            // nothing is changed.
                            hideKeyboard();
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EditWebsiteDialog.this.dismiss();
                                }
                            }, 200);
                        }
                    });
                }
            });

            // When the name field gains focus, the keyboard is requested 100 ms later. Any failure
            // there, for example the fragment already being detached, is ignored.
            nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        nameInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputMethodManager inputMethodManager =
                                            (InputMethodManager) getActivity()
                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }, 100);
                    }
                }
            });
            // Focusing the name field here fires the listener above, so the keyboard shows as the
            // dialog opens.
            nameInput.requestFocus();

            alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.setCanceledOnTouchOutside(false);
            setRetainInstance(true);
            return alertDialog;
        }

        /**
         * Uses nameInput's window token, so it must run while the dialog is still attached. Errors
         * are only logged.
         */
        protected void hideKeyboard() {
            InputMethodManager manager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                if (manager.isActive()) {
                    manager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.e(TAG, "colse softinput error.");
            }
        }
    }

    @Override
    public Loader<List<Favorite>> onCreateLoader(int id, Bundle args) {
        // The loader returns the website list that onLoadFinished takes over as the working copy.
        return new WebsiteLoader(this, getDatabase());
    }

    @Override
    public void onLoadFinished(Loader<List<Favorite>> loader, List<Favorite> websites) {
        // The delivered list becomes the working copy. For each URL, ensureFavicon either caches a
        // favicon already on disk or queues a download. A null result becomes an empty list, so
        // adding still works.
        this.websites = websites;
        faviconPathByUrl.clear();
        if (websites != null) {
            for (int i = 0; i < websites.size(); i++) {
                ensureFavicon(websites.get(i).getUrl());
            }
        } else {
            this.websites = new ArrayList<>();
        }
        // The rows must be rebuilt from the new list before notifying, because the adapter keeps
        // its own item list.
        adapter.initItemData();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<Favorite>> loader) {
        // The list is dropped and the spinner shown again, so onPause has nothing to save until
        // the next load delivers.
        websites = null;
        recyclerView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main thread through faviconHandler with a newly downloaded file's path.
     * Refreshing everything lets bindItem find the new path when rows re-bind.
     */
    public void addFavicon(String filePath) {
        faviconPaths.add(filePath);
        adapter.notifyDataSetChanged();
    }

    /**
     * The URL is normalized first, so its favicon is looked up under the stored form. The new site
     * starts enabled for this kid and goes to index 0, which is row 1 just below the header. It
     * exists only in memory, with no id, until onPause inserts it.
     */
    public void doAddWebsite(String name, String url) {
        url = UrlFixer.fixUrlSchema(url);
        ensureFavicon(url);
        Favorite favorite = new Favorite();
        favorite.setName(name);
        favorite.setUrl(url);
        favorite.addOrAlterAuthStatus(kid.getId(), AccessStatus.ENABLE.toString());
        websites.add(0, favorite);
        adapter.initItemData();
        adapter.notifyDataSetChanged();
    }

    /**
     * A favicon is looked up only when the URL changes, ignoring case. The row object is edited in
     * place, so rebuilding items is unnecessary and a refresh is enough.
     */
    public void doEditWebsite(String name, String url) {
        url = UrlFixer.fixUrlSchema(url);
        if (!url.equalsIgnoreCase(selectedWebsite.getUrl())) {
            ensureFavicon(url);
        }
        selectedWebsite.setName(name);
        selectedWebsite.setUrl(url);
        adapter.notifyDataSetChanged();
    }

    /**
     * The row always leaves the list. Only rows with a real database id are removed from the
     * database, together with their per-kid authorization rows. Rows that were never saved simply
     * vanish.
     */
    public void doDeleteWebsite() {
        if (selectedWebsite != null && websites != null) {
            websites.remove(selectedWebsite);
            String id = selectedWebsite.getId();
            if (id != null && !id.equals(DatabaseManager.defaultId)) {
                getDatabase().deleteWebsite(id);
                getDatabase().deleteWebsiteAuthKids(id);
            }
            selectedWebsite = null;
            adapter.initItemData();
            adapter.notifyDataSetChanged();
        }
    }

    private void initFavicons() {
        // A null result becomes an empty list, so the contains and add calls elsewhere never see
        // null.
        faviconPaths = FaviconUtils.getAllFaviconPath(this);
        if (faviconPaths == null) {
            faviconPaths = new LinkedList<>();
        }
        // The downloader gets the handler, so finished files are reported on the main thread.
        faviconDownloader = new FaviconDownloader(this, faviconHandler);
        faviconDownloader.start();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(3);
        titleBar.setTitle1Text(kid.getName());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter is created here with no items. It shows nothing until onLoadFinished builds
        // its rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        adapter = new WebsiteAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        progressView = findViewById(R.id.progressContainer);
    }

    /**
     * Computes where the URL's favicon would be stored. If that file is already known, the mapping
     * is cached now. Otherwise the favicon URL is queued for the downloader, and addFavicon later
     * adds the path. A null path means nothing can be done.
     */
    private void ensureFavicon(String url) {
        String filePath = FaviconUtils.getFaviconPath(this, url);
        if (filePath != null) {
            if (faviconPaths.contains(filePath)) {
                faviconPathByUrl.put(url, filePath);
            } else {
                faviconDownloader.addUrl(FaviconUtils.getFaviconUrl(url));
            }
        }
    }

    /**
     * Created by a field initializer, so it binds to the looper of the thread that builds the
     * activity. Each message's obj must be a file path String, and the stored context must be a
     * ParentInternetActivity.
     */
    private static class FaviconHandler extends Handler {
        private Context activity;

        public FaviconHandler(Context activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            String filePath = (String) msg.obj;
            ((ParentInternetActivity) activity).addFavicon(filePath);
        }
    }

    private final FaviconHandler faviconHandler = new FaviconHandler(this);

    /**
     * One adapter row. It is either the header or a website, with the website's Favorite in data,
     * plus the section values written into the row's layout params.
     */
    private class ListItem {
        private boolean header;
        private int section;
        private int sectionManager;
        private int sectionFirstPosition;
        private Object data;

        public ListItem(boolean header, int section, int sectionManager, int sectionFirstPosition, Object data) {
            this.header = header;
            this.section = section;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
            this.data = data;
        }

        public boolean isHeader() {
            return header;
        }

        public int getSection() {
            return section;
        }

        public int getSectionManager() {
            return sectionManager;
        }

        public int getSectionFirstPosition() {
            return sectionFirstPosition;
        }

        public Object getData() {
            return data;
        }
    }

    /**
     * Rows are one header followed by one row per website, so row p ≥ 1 shows websites[p - 1].
     * initItemData must be called after the list's membership or order changes, or rows and
     * websites go out of step.
     */
    private class WebsiteAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private List<ListItem> items;

        public void initItemData() {
            items = new ArrayList<>();
            // The header always sits at row 0, and every row is placed in section 0 with first
            // position 0.
            items.add(new ListItem(true, 0, LinearSLM.ID, 0, null));
            if (websites != null && websites.size() > 0) {
                for (Favorite favorite : websites) {
                    items.add(new ListItem(false, 0, LinearSLM.ID, 0, favorite));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is the header and 1 is a website row. onCreateViewHolder relies on this
            // mapping.
            return items.get(position).isHeader() ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // Before the first initItemData call the adapter reports no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an id changes whenever a row is inserted or removed above
            // it.
            return position;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            View view;
            if (viewType == 0) {
                view = getLayoutInflater().inflate(R.layout.parent_internet_section_header, parent, false);
                holder = new HeaderViewHolder(view);
            } else {
                view = getLayoutInflater().inflate(R.layout.parent_internet_section_item, parent, false);
                holder = new WebsiteViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ListItem item = items.get(position);
            holder.bindItem(item);
            View view = holder.itemView;
            // On every bind, the row's section manager and first position are copied into its
            // layout params.
            LayoutManager.LayoutParams params = LayoutManager.LayoutParams.from(view.getLayoutParams());
            params.setSlm(item.getSectionManager());
            params.setFirstPosition(item.getSectionFirstPosition());
            view.setLayoutParams(params);
        }
    }

    /**
     * Remembers the row it last showed. Subclasses extend bindItem to fill their views.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected ListItem item;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void bindItem(ListItem item) {
            this.item = item;
        }
    }

    private class HeaderViewHolder extends BaseViewHolder {
        private RadioGroup accessModeGroup;
        private Button addButton;

        /**
         * Both the mode group and the add button report to the activity, whose handlers act on the
         * kid and the list.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            accessModeGroup = (RadioGroup) itemView.findViewById(R.id.rgrp_web_access_mode);
            accessModeGroup.setOnCheckedChangeListener(ParentInternetActivity.this);
            addButton = (Button) itemView.findViewById(R.id.btn_add);
            addButton.setOnClickListener(ParentInternetActivity.this);
        }

        @Override
        public void bindItem(ListItem item) {
            super.bindItem(item);
            // Calling check() fires the activity's radio listener. Because the mode then matches
            // the kid's mode, nothing is saved. A null mode clears the selection.
            String mode = kid.getWebAccessMode();
            if (mode == null) {
                accessModeGroup.clearCheck();
            } else if (mode.equals(WebAccessMode.LIMIT.toString())) {
                accessModeGroup.check(R.id.rbtn_limited);
            } else if (mode.equals(WebAccessMode.FULL.toString())) {
                accessModeGroup.check(R.id.rbtn_full);
            } else if (mode.equals(WebAccessMode.FORBID.toString())) {
                accessModeGroup.check(R.id.rbtn_forbid);
            }
        }
    }

    /**
     * A website row with its favicon, name, URL, per-kid checkbox and overflow menu. Its controls
     * report to the activity.
     */
    private class WebsiteViewHolder extends BaseViewHolder {
        private ImageView favicon;
        private TextView nameText;
        private TextView urlText;
        private CheckBox authCheckBox;
        private ImageView overflowButton;

        public WebsiteViewHolder(View itemView) {
            super(itemView);
            favicon = (ImageView) itemView.findViewById(R.id.iv_favicon);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            urlText = (TextView) itemView.findViewById(R.id.txt_address);
            authCheckBox = (CheckBox) itemView.findViewById(R.id.chk_auth);
            authCheckBox.setOnCheckedChangeListener(ParentInternetActivity.this);
            overflowButton = (ImageView) itemView.findViewById(R.id.iv_overflow);
            overflowButton.setOnClickListener(ParentInternetActivity.this);
        }

        @Override
        public void bindItem(ListItem item) {
            super.bindItem(item);
            Favorite website = (Favorite) item.getData();
            Bitmap bitmap = null;
            String url = website.getUrl();
            // The cached path is used first. Otherwise the path is computed and used only if it is
            // in faviconPaths, and it is then cached. With no file, the default icon is shown. The
            // bitmap is decoded again on each bind.
            if (!TextUtils.isEmpty(url) && faviconPathByUrl.containsKey(url)) {
                bitmap = FaviconUtils.getFavicon(faviconPathByUrl.get(url));
            } else {
                String filePath = FaviconUtils.getFaviconPath(ParentInternetActivity.this, url);
                if (filePath != null && faviconPaths.contains(filePath)) {
                    faviconPathByUrl.put(url, filePath);
                    bitmap = FaviconUtils.getFavicon(filePath);
                }
            }
            if (bitmap != null) {
                favicon.setImageBitmap(bitmap);
            } else {
                favicon.setImageResource(R.drawable.btn_appmoren03);
            }

            nameText.setText(website.getName());
            urlText.setText(website.getUrl());

            // The tags are how the activity's listeners find the website a control belongs to.
            authCheckBox.setTag(website);
            overflowButton.setTag(website);

            String mode = kid.getWebAccessMode();
            // With no mode or LIMIT, the checkbox shows the stored status, where only "enable"
            // (case-insensitive) counts as checked. FULL forces checked and FORBID forces
            // unchecked, and both disable the checkbox and the overflow menu, so websites can be
            // edited only in limited mode.
            if (mode == null || mode.equals(WebAccessMode.LIMIT.toString())) {
                String authStatus = website.getAuthStatus(kid.getId());
                if (authStatus == null || !authStatus.equalsIgnoreCase(AccessStatus.ENABLE.toString())) {
                    authCheckBox.setChecked(false);
                } else {
                    authCheckBox.setChecked(true);
                }
                authCheckBox.setEnabled(true);
                overflowButton.setEnabled(true);
            } else if (mode.equals(WebAccessMode.FULL.toString())) {
                authCheckBox.setChecked(true);
                authCheckBox.setEnabled(false);
                overflowButton.setEnabled(false);
            } else if (mode.equals(WebAccessMode.FORBID.toString())) {
                authCheckBox.setChecked(false);
                authCheckBox.setEnabled(false);
                overflowButton.setEnabled(false);
            }
        }
    }
}
