/*
 * Shows the parent's account settings screen: a sectioned RecyclerView with a custom parent
 * password row and one row per kid account, plus the confirm dialogs that change them.
 * showPermissionDialog rebuilds the flat sections list from the database each time the activity
 * starts and after a kid is deleted. SectionAdapter turns each entry's section number and header
 * flag into one of four view types and holders. Buttons in the holders open dialog fragments,
 * which call back into the activity's public do* methods. Those methods write to the database and
 * call notifyDataSetChanged, so bindItem re-reads the shared customPassword and kids fields.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.JumpParentspage;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;
import com.ralnoro.iwawahome2.utils.StorageUtils;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ParentAccountActivity extends AdSupportActivity {
    private static final String TAG11 = ParentAccountActivity.class.getSimpleName();
    /**
     * Preference key under which onStop records the page to jump to when it has to reactivate a
     * kid.
     */
    private  String jumpKey="Jump";
    private RecyclerView recyclerView;
    private SectionAdapter adapter;
    /**
     * Flat list that backs the adapter, with one entry per row in display order. It is replaced as
     * a whole by showPermissionDialog and stays null until the first onStart, so getItemCount
     * reports 0 before then.
     */
    private List<ListEntry> sections;
    /**
     * Kids loaded from the database and shared with the holders, which use its size to enable or
     * disable the add and delete buttons. It may be null.
     */
    private List<Kid> kids;
    /**
     * The string "0" means no custom password is set. CustomPasswordViewHolder and
     * CustomPasswordDialog both test for that value.
     */
    private String customPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_account);
        HomeApplication.isStarted=true;
        // Only builds the adapter and layout here. Rows appear once onStart fills sections.
        setupViews();
        startHideBarsTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding on every start picks up kid edits made in the separate kid editor activity
        // when the user returns here.
        showPermissionDialog();
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop, while the database is still reachable. It is skipped when
        // there are no kids at all.
        if(kids!=null&&kids.size()>0)
        {
            boolean isorNO=false;
            for(Kid k1 : kids) {
                if(k1.getIsActive()) {
                    isorNO=true;
                    break;
                }
            }
            // No active kid left: activate the first one
            if(!isorNO)
            {
                PrefsUtils.saveJumpParents(getApplicationContext(), jumpKey, JumpParentspage.KIDHOME.toString());
                Kid k= kids.get(0);
                k.setIsActive(true);
                // setIsActive only changes the in-memory Kid, so the update must be written back
                // for the change to last.
                getDatabase().updateKid(k);
            }
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this activity directly. It always routes to the parent home page.
        openPage("parent_homepage");
    }

    /**
     * Called by CustomPasswordDialog with the entered password. The refresh makes
     * CustomPasswordViewHolder show the change label and enable the delete button.
     */
    public void doSetCustomPassword(String password) {
        this.customPassword = password;
        getDatabase().saveParentLoginPassword(customPassword);
        adapter.notifyDataSetChanged();
    }

    /**
     * A deleted password is stored as the "0" marker rather than removed. bindItem then shows the
     * create label and disables delete.
     */
    public void doDeleteCustomPassword() {
        customPassword = "0";
        getDatabase().saveParentLoginPassword(customPassword);
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes in a fixed order: find the kid, remove its background images, delete its database
     * rows and preferences, drop it from the list, rebuild the rows, then offer to delete its
     * files. An unknown kidId does nothing.
     */
    public void doDeleteKid(String kidId) {
        Kid kid = null;
        for (Kid k : kids) {
            if (k.getId().equals(kidId)) {
                kid = k;
                // This must run before deleteKidPreferences below, because the background paths
                // are read from the kid's preferences.
                deleteKidBackground(k);
                break;
            }
        }
        if (kid != null) {
            KidHomeUtils.deleteKid(getDatabase(), kidId);
            KidPreferences.deleteKidPreferences(this, kid);
            kids.remove(kid);
            // Reloads kids from the database and rebuilds sections, replacing the list that was
            // just edited.
            showPermissionDialog();
            adapter.notifyDataSetChanged();
            // The dialog is not cancellable, so the user has to answer with OK or cancel.
            DeleteKidFilesDialog dialog = DeleteKidFilesDialog.newInstance(kid.getName());
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "delete-files-dialog");
        }
    }

    /**
     * Each preference holds a base path. A custom background is stored as two files, base plus
     * "_.png" and base plus "_port.png". For example, a value of /x/bg1 deletes /x/bg1_.png and
     * /x/bg1_port.png. Values that still contain the default skin path are skipped, and the
     * results of delete are ignored.
     */
    private void deleteKidBackground(Kid kid) {
        String back1 = KidPreferences.getStringPreference(this, kid, "card_background", "card_theme/bg/skin_default");
        String back2 = KidPreferences.getStringPreference(this, kid, "background", "bg/skin_default");
        if(!back1.contains("card_theme/bg/skin_default")) {
            File file =new File(back1+"_.png");
            if(file!=null)
                file.delete();
            File fileP =new File(back1+"_port.png");
            if(fileP!=null)
                fileP.delete();
        }

        if(!back2.contains("bg/skin_default")) {
            File file1 =new File(back2+"_.png");
            if(file1!=null)
                file1.delete();
            File fileP1 =new File(back2+"_port.png");
            if(fileP1!=null)
                fileP1.delete();
        }

    }

    public void doDeleteKidFiles(String kidId) {
        // This fills StorageUtils.storagePaths, so it has to run before the loop reads it.
        StorageUtils.determineStorageOptions(this);
        for(String rootPath : StorageUtils.storagePaths) {
            StorageEnvironment.deleteUserEnvironment(rootPath, kidId);
            // Also removes media store entries under the kid root. The trailing separator limits
            // the match to that directory's contents.
            MediaQueries.deleteMedia(getContentResolver(), StorageEnvironment.getKidRoot(rootPath, kidId).getAbsolutePath()+File.separator);
        }
    }

    /**
     * Builds the rows as follows: position 0 is the section 1 header, 1 is the password row, 2 is
     * the section 2 header, and 3 onward are the kids. p is 2, the first position of section 2.
     * With three kids the list has 6 entries, each kid row carrying 2 as its section's first
     * position.
     */
    private void showPermissionDialog() {
        sections = new ArrayList<>();
        sections.add(new ListEntry(true, 1, LinearSLM.ID, 0, null));
        sections.add(new ListEntry(false, 1, LinearSLM.ID, 0, null));
        // Password and kids are read fresh from the database on every call, so in-memory changes
        // made elsewhere are overwritten.
        customPassword = getDatabase().getParentLoginPassword();
        kids = getDatabase().loadKids();
        int p = sections.size();
        sections.add(new ListEntry(true, 2, LinearSLM.ID, p, null));
        if (kids != null && kids.size() > 0) {
            for (Kid kid : kids) {
                sections.add(new ListEntry(false, 2, LinearSLM.ID, p, kid));
            }
        }
    }

    private void setupViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(1);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The LayoutManager from the superslim library lays rows out by section, using the
        // per-item LayoutParams set in onBindViewHolder.
        recyclerView.setLayoutManager(new LayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        adapter = new SectionAdapter();
        // Ids are positions, and each rebuild keeps the same slot layout for headers and the
        // password row.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Parses a "yyyy-MM-dd" string. A null or badly formatted value falls into the catch and
     * returns the current time instead of throwing. The age shown for that kid is then zero
     * months, which is displayed as 1 month.
     */
    public static  Calendar birthdayToCalendar(String birthday) {
        Calendar calendar = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            calendar = Calendar.getInstance();
            calendar.setTime(format.parse(birthday));
        } catch (Exception e) {
            e.printStackTrace();
            calendar = Calendar.getInstance();
        }

        return calendar;
    }

    private class SectionAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemCount() {
            return sections == null ? 0 : sections.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getItemViewType(int position) {
            ListEntry entry = sections.get(position);
            int section = entry.getSection();
            if (section == 1) {
                return entry.isHeader() ? 1 : 2;
            } else if (section == 2) {
                return entry.isHeader() ? 3 : 4;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ListEntry entry = sections.get(position);
            holder.bindItem(entry);
            View view = holder.itemView;
            // Converts the view's layout params to the library's LayoutParams so each row carries
            // its section's layout setting and first position. Rows sharing a first position are
            // grouped under the header at that position.
            LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(view.getLayoutParams());
            lp.setSlm(entry.getSectionManager());
            lp.setFirstPosition(entry.getSectionFirstPosition());
            view.setLayoutParams(lp);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            if (viewType == 1) {
                View itemView = getLayoutInflater().inflate(R.layout.parent_account_section_header, parent, false);
                holder = new SectionHeaderViewHolder(itemView);
            } else if (viewType == 2) {
                View itemView = getLayoutInflater().inflate(R.layout.parent_account_section_custom_password, parent, false);
                holder = new CustomPasswordViewHolder(itemView);
            } else if (viewType == 3) {
                View itemView = getLayoutInflater().inflate(R.layout.kid_account_section_header, parent, false);
                holder = new AddKidViewHolder(itemView);
            } else if (viewType == 4) {
                View itemView = getLayoutInflater().inflate(R.layout.kid_account_section_item, parent, false);
                holder = new KidViewHolder(itemView);
            }
            return holder;
        }
    }

    private class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind. The click listeners are created once in the constructors and read
         * this field at click time, so a recycled holder acts on the row it currently shows.
         */
        protected ListEntry entry;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void bindItem(ListEntry entry) {
            this.entry = entry;
        }
    }

    private class SectionHeaderViewHolder extends BaseViewHolder {

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class CustomPasswordViewHolder extends BaseViewHolder {
        private Button setPasswordButton;
        private Button deletePasswordButton;

        public CustomPasswordViewHolder(View itemView) {
            super(itemView);
            setPasswordButton = (Button) itemView.findViewById(R.id.btn_action1);
            setPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Any earlier password dialog is removed before a new one is shown, so only
                    // one is on screen. addToBackStack lets Back pop the dialog.
                    Fragment prev = getFragmentManager().findFragmentByTag("custom-pwd-dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment dialog = new CustomPasswordDialog();
                    Bundle args = new Bundle();
                    // The current password lets the dialog pick its title.
                    args.putString("password", customPassword);
                    dialog.setArguments(args);
                    dialog.show(ft, "custom-pwd-dialog");
                }
            });
            deletePasswordButton = (Button) itemView.findViewById(R.id.btn_action2);
            deletePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeletePasswordDialog.newInstance().show(getFragmentManager(), "delete-custom-password");
                }
            });
        }

        @Override
        public void bindItem(ListEntry entry) {
            super.bindItem(entry);
            // With the "0" marker there is nothing to delete, so delete is disabled and the first
            // button creates a password.
            if ("0".equals(customPassword)) {
                setPasswordButton.setText(R.string.create);
                deletePasswordButton.setEnabled(false);
            } else {
                setPasswordButton.setText(R.string.change);
                deletePasswordButton.setEnabled(true);
            }
        }
    }

    private class AddKidViewHolder extends BaseViewHolder {
        private Button addButton;

        public AddKidViewHolder(View itemView) {
            super(itemView);
            addButton = (Button) itemView.findViewById(R.id.btn_action);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccountEditor("kid_account_edit");
                }
            });
        }

        @Override
        public void bindItem(ListEntry entry) {
            super.bindItem(entry);
            // At most four kids can exist. The add button is disabled once the list reaches four.
            if (kids != null && kids.size() >= 4) {
                addButton.setEnabled(false);
            } else {
                addButton.setEnabled(true);
            }
        }
    }

    private class KidViewHolder extends BaseViewHolder {
        private CircleImageView avatarView;
        private TextView nameView;
        private TextView ageView;
        private Button deleteButton;
        private Button editButton;

        public KidViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            ageView = (TextView) itemView.findViewById(R.id.txt_age);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the entry at click time, so it always deletes the kid currently bound.
                    Kid kid = (Kid) entry.getData();
                    DeleteKidDialog.newInstance(kid.getId()).show(getFragmentManager(), "delete-kid-dialog");
                }
            });
            editButton = (Button) itemView.findViewById(R.id.btn_edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityRouter.getIntent(ParentAccountActivity.this, "kid_account_edit");
                    // Passing a Kid as an extra compiles only because Kid is Serializable or
                    // Parcelable. The editor gets the kid this row shows.
                    intent.putExtra("kid", (Kid) entry.getData());
                    startActivity(intent);
                }
            });
        }

        @Override
        public void bindItem(ListEntry entry) {
            super.bindItem(entry);
            Kid kid = (Kid) entry.getData();
            avatarView.setImageBitmap(AvatarUtils.getAvatar(ParentAccountActivity.this, kid.getAvatar()));
            nameView.setText(kid.getName());

            String ageString;
            Calendar now = Calendar.getInstance();
            Calendar birthday = birthdayToCalendar(kid.getBirthday());
            // Counts whole months from the year and month fields only, ignoring days. Because both
            // months are zero-based, the difference is unaffected. Example: now in month 4,
            // birthday three years earlier in month 1 gives 36 + 3 = 39, so y = 3 and m = 3.
            int young = ((now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR)) * 12) + now.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);
            int y = young / 12;
            int m = young - (y * 12);
            if (y == 0) {
                // A kid under one year old with zero months, such as one born this month or with
                // an unparseable birthday, is shown as 1 month.
                if (m == 0) m = 1;
                ageString = ParentAccountActivity.this.getString(R.string.x_months, m);
            } else {
                if (m == 0) {
                    ageString = ParentAccountActivity.this.getString(R.string.x_years, y);
                } else {
                    ageString = ParentAccountActivity.this.getString(R.string.x_years_x_months, y, m);
                }
            }
            ageView.setText(ageString);
            // The last remaining kid cannot be deleted
            if(kids!=null&&kids.size()<=1){
                deleteButton.setEnabled(false);
            }else {
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * Static and public so the framework can recreate the fragment. Its state travels only in the
     * arguments bundle.
     */
    public static class DeleteKidDialog extends BaseDialogFragment {

        public static DeleteKidDialog newInstance(String kidId) {
            DeleteKidDialog f = new DeleteKidDialog();
            Bundle args = new Bundle();
            args.putString("kidId", kidId);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Taken from the arguments so the id survives recreation of the fragment.
            final String kidId = getArguments().getString("kidId");
            Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_str).setMessage(R.string.sure_delete_kid_account)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ParentAccountActivity) getActivity()).doDeleteKid(kidId);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            // Keeps this fragment instance across configuration changes instead of recreating it.
            setRetainInstance(true);
            return dialog;
        }
    }

    /**
     * Confirms removal of the custom password. OK calls doDeleteCustomPassword, which stores the
     * "0" marker.
     */
    public static class DeletePasswordDialog extends BaseDialogFragment {

        public static DeletePasswordDialog newInstance() {
            DeletePasswordDialog f = new DeletePasswordDialog();
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_password).setMessage(R.string.sure_delete_my_own_password)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ParentAccountActivity) getActivity()).doDeleteCustomPassword();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            setRetainInstance(true);
            return dialog;
        }
    }

    /**
     * Shown by doDeleteKid after the account is gone. OK passes the string stored in its arguments
     * to doDeleteKidFiles, and cancel leaves the files in place.
     */
    public static class DeleteKidFilesDialog extends BaseDialogFragment {

        public static DeleteKidFilesDialog newInstance(String kidName) {
            DeleteKidFilesDialog f = new DeleteKidFilesDialog();
            Bundle args = new Bundle();
            args.putString("kidName", kidName);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String kidName = getArguments().getString("kidName");
            Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_str).setMessage(R.string.whether_it_be_to_remove)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ParentAccountActivity) getActivity()).doDeleteKidFiles(kidName);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            setRetainInstance(true);
            return dialog;
        }
    }

    /**
     * One row of the list. data holds the Kid for kid rows and is null for headers and the
     * password row. sectionManager and sectionFirstPosition are copied into the row's layout
     * params on bind.
     */
    private class ListEntry {
        private boolean header;
        private int section;
        private int sectionManager;
        private int sectionFirstPosition;
        private Object data;

        public ListEntry(boolean header, int section, int sectionManager, int sectionFirstPosition, Object data) {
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
     * Hosts a NumberLoginLayout for entering a password. A non-null result dismisses the dialog
     * and hands the password to doSetCustomPassword.
     */
    public static class CustomPasswordDialog extends BaseDialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            NumberLoginLayout loginLayout = (NumberLoginLayout) inflater.inflate(R.layout.custom_password, container, false);
            loginLayout.setOnCustomPasswordSettingListener(new NumberLoginLayout.CustomPasswordListener() {
                @Override
                public void onPasswordSetted(String password) {
                    // A null password is ignored and the dialog stays open.
                    if (password != null) {
                        dismiss();
                        ((ParentAccountActivity) getActivity()).doSetCustomPassword(password);
                    }
                }

                @Override
                public void onColse() {
                    dismiss();
                }

            });
            loginLayout.show( Role.PARENT.toString(),"custom_passwrod","", false,"cancel");
            String customPwd=getArguments().getString("password");
            // The title changes to "change password" only when a real password exists, meaning one
            // that is neither empty nor the "0" marker.
            if(!TextUtils.isEmpty(customPwd)&&!"0".equals(customPwd))
                loginLayout.setTitle(R.string.change_password);
            return loginLayout;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature must run before the dialog's content is set, which is why it is
            // called here in onCreateDialog.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setRetainInstance(true);
            return dialog;
        }
    }
}
