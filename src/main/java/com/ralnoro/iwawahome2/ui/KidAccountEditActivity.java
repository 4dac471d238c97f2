/*
 * Lets the user create a new kid profile or edit an existing one, covering name, gender, birthday,
 * avatar and password type. onCreate loads the known kids and takes the kid passed in the
 * launching intent, or builds a new one with defaults. It copies the editable values into staged
 * fields and then binds the views to them. Avatar choices arrive either from the nested dialog
 * fragments, which call setAvatar on this activity, or through onActivityResult. Pressing back in
 * the title bar runs saveKid, which validates, writes to the database, prepares storage folders
 * and preferences, and finishes. The password editor is a panel shown by setting its visibility
 * and dismissed through touch dispatch.
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.Gender;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.TimeLimitMode;
import com.ralnoro.iwawahome2.enums.WebAccessMode;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.ui.widget.BirthdayPickerDialog;
import com.ralnoro.iwawahome2.ui.widget.CircleImageView;
import com.ralnoro.iwawahome2.utils.AvatarPicker;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.ConfigXmlParser;
import com.ralnoro.iwawahome2.utils.IdentificationGenerator;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;
import com.ralnoro.iwawahome2.utils.StorageUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KidAccountEditActivity extends AdSupportActivity implements DatePickerDialog.OnDateSetListener,
        DrawerLayout.DrawerListener,KidPasswordSetting.OnPasswordSettingListener, TitleBar.OnBackClickListener {
    private static final String TAG8 =  KidAccountEditActivity.class.getSimpleName();
    /**
     * Preference keys that are all set to true for a new kid when the configuration XML turns
     * sound effects on.
     */
    private static String[] soundEffectKeys = {"sound_effect", "wheel_sound_effect",
            "card_sound_effect"};
    /**
     * Preference keys that are all set to true for a new kid when the configuration XML turns
     * background music on.
     */
    private static String[] backgroundMusicKeys = {"background_music", "wheel_background_music",
            "card_background_music"};
    /**
     * All kids loaded at creation. saveKid uses them for the duplicate-name check, and a new kid's
     * login theme index comes from their count.
     */
    private List<Kid> kids;
    /**
     * The kid being edited. Its password type and password are written into it directly, while
     * name, avatar, gender and birthday wait in the fields below until saveKid.
     */
    private Kid kid;

    private EditText nameEdit;
    private EditText birthdayEdit;
    private CircleImageView avatarView;
    private EditText passwordEdit;
    private DrawerLayout drawerLayout;
    private KidPasswordSetting passwordSetting;

    /**
     * Staged values, copied into kid only when saving. avatar holds either a built-in grid
     * position as a string, such as "0", or whatever path AvatarPicker.saveAvatar returned.
     */
    private String avatar;
    private String gender;
    private String name;
    private String birthday;
    /**
     * Set when the intent carried no kid. It chooses insert over update, the title text, and the
     * automatic default-avatar swap on gender change.
     */
    private boolean isNewKid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_account_edit);
        // Despite its name, this loads the kid data, and it must run before initViews, which reads
        // kid, avatar, gender and isNewKid.
        showPermissionDialog();
        initViews();
        startHideBarsTimer();
        Log.d(TAG8,"onCreate");
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d(TAG8,"onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks AvatarPicker to drop its temporary avatar when the screen goes away, so a pick left
        // unfinished is cleaned up here as well.
        AvatarPicker.deleteTempAvatar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Avatar results are handled by request code, and any other code is passed to the
        // superclass.
        switch (requestCode) {
            // On success this starts cropping without passing a source URI, leaving the source to
            // AvatarPicker.
            case 1011:
                if (resultCode == RESULT_OK) {
                    AvatarPicker.startAvatarCrop(this);
                }
                break;

            case 1012:
                if (resultCode == RESULT_OK) {
                    final String imagePath;
                    // The SDK level decides which AvatarPicker resolver turns the returned URI
                    // into a file path. If that path is null, nothing happens and the avatar stays
                    // as it was.
                    if(Build.VERSION.SDK_INT >= 19){
                        imagePath = AvatarPicker.getPath(this,data.getData());
                    }else{
                        imagePath = AvatarPicker.getFilePathFromContentUri(data.getData(), getContentResolver());
                    }
                    if (imagePath != null) {
                        AvatarPicker.startAvatarCrop(Uri.fromFile(new File(imagePath)), this);
                    }
                }
                break;

            case 1013:
                if (resultCode == RESULT_OK) {
                    // On success the saved path becomes the staged avatar. On cancel or failure
                    // the temporary file is deleted and the previous avatar is kept.
                    String path = AvatarPicker.saveAvatar(this, data);
                    setAvatar(path);
                } else {
                    AvatarPicker.deleteTempAvatar();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onBackClick() {
        // Every back press tries to save. If validation fails, saveKid returns early with an error
        // on the name field and the activity stays open.
        saveKid();
        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, hence the +1, so month 0 with day 5 gives the "-01-05"
        // part and the year is padded to four digits. Locale.US keeps the digits ASCII whatever
        // the device language.
        setBirthday(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
    }

    /**
     * Offers three avatar sources: built-in characters, gallery and camera. Each choice first
     * dismisses this dialog.
     */
    public static class AvatarSelectDialog extends BaseDialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = inflater.inflate(R.layout.avatar_select_dialog, container, false);

            view.findViewById(R.id.iv_character).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarSelectDialog.this.dismiss();
                    // Any earlier character dialog is removed in the same transaction, so only one
                    // is showing, and the back stack entry lets back pop it.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Fragment fragment  = getFragmentManager().findFragmentByTag("character-dialog");
                    if (fragment != null) {
                        transaction.remove(fragment);
                    }
                    transaction.addToBackStack(null);
                    CharacterAvatarDialog dialog = new CharacterAvatarDialog();
                    dialog.show(transaction, "character-dialog");
                }
            });

            view.findViewById(R.id.iv_gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarSelectDialog.this.dismiss();
                    // The picker is given the host activity, so its result lands in
                    // KidAccountEditActivity.onActivityResult.
                    AvatarPicker.selectAvatarFormGallery(getActivity());
                }
            });

            view.findViewById(R.id.iv_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarSelectDialog.this.dismiss();
                    // Capture starts only from onGranted. A denial does nothing, and a rationale
                    // case only shows an explanation.
                    requestCameraPermission();
                }
            });

            return view;
        }

        public void requestCameraPermission() {
            // This cast assumes the fragment is always hosted by KidAccountEditActivity.
            final KidAccountEditActivity activity = (KidAccountEditActivity)getActivity();
            PermissionHelper permissionHelper = new PermissionHelper(activity);
            String[] permissions = new String[] {
                    Manifest.permission.CAMERA
            };
            permissionHelper.requestPermissions(permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    AvatarPicker.startAvatarCapture(activity);
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                }

                @Override
                public void onShouldShowRationale(List<String> grantedPermissions) {
                    // The explanation dialog cannot be cancelled, and its OK button only dismisses
                    // it without asking for the permission again.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.permisson_dlg_title)
                            .setMessage(R.string.permisson_dlg_msg_camera)
                            .setPositiveButton(R.string.permisson_dlg_btn_ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setCancelable(false).show();
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Window features must be requested before content is set, which is why this happens
            // in onCreateDialog rather than onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Keeps the fragment instance across configuration changes such as rotation.
            setRetainInstance(true);
            return dialog;
        }
    }

    /**
     * Shows the built-in avatars in a grid. Tapping a cell stores its position as the avatar
     * string, which is the same numbering as the "0" and "1" defaults used for boy and girl.
     */
    public static class CharacterAvatarDialog extends BaseDialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            GridView buildinAvatarView = new GridView(inflater.getContext());
            int hPadding = getResources().getDimensionPixelSize(R.dimen.avatar_select_horizontal_padding);
            int vPadding = getResources().getDimensionPixelSize(R.dimen.avatar_select_vertical_padding);
            buildinAvatarView.setPadding(hPadding, vPadding, hPadding, vPadding);
            int hSpacing = getResources().getDimensionPixelSize(R.dimen.avatar_select_character_gridview_hspacing);
            int vSpacing = getResources().getDimensionPixelSize(R.dimen.avatar_select_character_gridview_vspacing);
            buildinAvatarView.setHorizontalSpacing(hSpacing);
            buildinAvatarView.setVerticalSpacing(vSpacing);
            // Fixed three columns, so for example six built-in avatars fill two rows.
            buildinAvatarView.setNumColumns(3);
            buildinAvatarView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
            // A transparent selector hides the default press highlight behind each image.
            buildinAvatarView.setSelector(android.R.color.transparent);
            buildinAvatarView.setAdapter(new BuiltinAvatarAdapter());

            buildinAvatarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Closes the grid, then hands the position to the activity as text, so the
                    // third cell becomes "2".
                    CharacterAvatarDialog.this.dismiss();
                    ((KidAccountEditActivity)getActivity()).setAvatar(String.valueOf(position));
                }
            });
            return buildinAvatarView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setRetainInstance(true);
            return dialog;
        }

        /**
         * Reads the resource IDs once from the array resource. The array order therefore defines
         * which number maps to which avatar image.
         */
        private class BuiltinAvatarAdapter extends BaseAdapter {
            private int[] imageIds;

            public BuiltinAvatarAdapter() {
                TypedArray ids = getResources().obtainTypedArray(R.array.buildin_avatars);
                imageIds = new int[ids.length()];
                for (int i = 0; i < ids.length(); i++) {
                    // An entry that is not a resource reads as 0.
                    imageIds[i] = ids.getResourceId(i, 0);
                }
                // The TypedArray must be recycled once the IDs are copied out.
                ids.recycle();
            }

            @Override
            public int getCount() {
                return imageIds.length;
            }

            @Override
            public Object getItem(int position) {
                // No item object is needed, because the click listener uses only the position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Builds a fresh ImageView on every call and ignores convertView, which is
                // workable for a short fixed list.
                ImageView imageView = new ImageView(CharacterAvatarDialog.this.getActivity());
                imageView.setImageResource(imageIds[position]);
                return imageView;
            }
        }
    }

    /**
     * Resolves which kid is edited. When the intent carries none, it builds a new kid with
     * defaults.
     */
    private void showPermissionDialog() {
        kids = getDatabase().loadKids();
        kid = getIntent().getParcelableExtra("kid");
        if (kid == null) {
            isNewKid = true;
            kid = new Kid();
            kid.setName("");
            // The parent ID comes from the database, so the new kid is attached to the stored
            // parent account.
            kid.setParentId(getDatabase().getParentId());
            kid.setPasswordType(PasswordType.NONE.toString());
            kid.setAvatar("0");
            kid.setGender(Gender.BOY.toString());
            // The default birthday is today, in the same yyyy-MM-dd pattern that onDateSet writes.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = Calendar.getInstance().getTime();
            kid.setBirthday(sdf.format(date));
            kid.setTimeLimitMode(TimeLimitMode.WEEKLY.toString());
            kid.setWebAccessMode(WebAccessMode.LIMIT.toString());
            kid.setBackground("bg/skin_default");
            kid.setDesktopTheme("frame/skin_default");
            kid.setLoginTheme("0");// set default login theme;
            // A new identification is generated only for new kids, and existing kids keep the one
            // they already have.
            String identification = IdentificationGenerator.generateIdentification();
            kid.setIdentification(identification);
        }
        // Staged copies that the UI edits. The kid itself changes only in saveKid.
        avatar = kid.getAvatar();
        gender = kid.getGender();
        name = kid.getName();
        birthday = kid.getBirthday();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // Locked closed so it cannot be swiped open. Instead showPasswordSetting and
        // dispatchTouchEvent toggle its visibility.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        passwordSetting = (KidPasswordSetting) findViewById(R.id.kid_password_setting_layout);
        passwordSetting.setOnPasswordSettingListener(this);

        if (isNewKid) {
            titleBar.setTitleText(R.string.add_kid_account);
        } else {
            titleBar.setTitleText(R.string.edit_kid_account);
        }

        avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
        // avatarView must be assigned before setAvatar, because setAvatar draws into it.
        setAvatar(avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment  = getFragmentManager().findFragmentByTag("avatar-dialog");
                if (fragment != null) {
                    transaction.remove(fragment);
                }
                transaction.addToBackStack(null);
                AvatarSelectDialog dialog = new AvatarSelectDialog();
                dialog.show(transaction, "avatar-dialog");
            }
        });

        RadioGroup rbtnGroup = (RadioGroup) findViewById(R.id.gender_group);
        // An empty gender leaves both buttons unchecked, and any value other than GIRL shows as
        // boy.
        if(TextUtils.isEmpty(gender)){
            rbtnGroup.clearCheck();
        }else{
            if(gender.equals(Gender.GIRL.toString())){
                rbtnGroup.check(R.id.rbtn_girl);
            }else{
                rbtnGroup.check(R.id.rbtn_boy);
            }
        }

        // The listener is attached after the initial check, so restoring the saved gender does not
        // trigger the avatar swap below. For new kids the default avatar flips between "0" and "1"
        // only while it is still the other gender's default, so a chosen avatar is kept.
        rbtnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rbtn_boy){
                    gender = Gender.BOY.toString();
                    //设置默认头像
                    if(isNewKid && "1".equals(avatar)){
                        setAvatar("0");
                    }
                }else if(checkedId == R.id.rbtn_girl){
                    gender = Gender.GIRL.toString();
                    if(isNewKid && "0".equals(avatar)){
                        setAvatar("1");
                    }
                }
            }
        });

        nameEdit = (EditText) findViewById(R.id.et_name);
        // Guards on the kid's name, but name holds that same value, copied in
        // showPermissionDialog.
        if (kid.getName() != null) {
            nameEdit.setText(name);
        }
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Strips characters that StorageEnvironment.fileNameFilter rejects, because the name
            // later becomes a storage folder name. The setText call fires this listener again, but
            // on that pass the text already equals the filtered text, so the recursion stops.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String inputTxt = nameEdit.getText().toString();
                    String fileNameFilter = StorageEnvironment.fileNameFilter(inputTxt);
                    if(!inputTxt.equals(fileNameFilter)) {
                        nameEdit.setText(fileNameFilter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Moves the cursor to the end, since setText would otherwise leave it at the
                // start.
                nameEdit.setSelection(nameEdit.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nameEdit.requestFocus();

        birthdayEdit = (EditText) findViewById(R.id.et_birthday);
        // Fills both the staged birthday and the field from the stored value.
        setBirthday(kid.getBirthday());
        birthdayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the staged birthday, and the chosen date comes back through
                // onDateSet.
                Calendar calendar = ParentAccountActivity.birthdayToCalendar(birthday);
                BirthdayPickerDialog dialog = new BirthdayPickerDialog(R.string.birthday, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), KidAccountEditActivity.this);
                dialog.show(KidAccountEditActivity.this.getFragmentManager(), "birthday_dialog");
            }
        });

        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordSetting();
            }
        });
        // Shows the kid's stored password type, and an unknown value is shown and stored as NONE.
        updatePasswordType(kid.getPasswordType());
    }

    private void saveKid() {

        // Ignores rapid repeat presses, so one back tap cannot insert the kid twice.
        if(UiUtils.isFastDoubleClick()){
            return;
        }

        // Surrounding spaces are dropped, so a name of only spaces counts as empty, shows an error
        // and stays on screen.
        name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.kid_name_cannot_be_empty));
            return;
        }

        if (kids != null && kids.size() > 0) {
            boolean isExist = false;
            for (Kid kidExist : kids) {
                // A null or empty ID is compared as "". This skips the kid being edited, so
                // keeping its own name is not a clash. The check ignores case, so "Ann" clashes
                // with "ann".
                String kidId = TextUtils.isEmpty(kidExist.getId()) ? "" : kidExist.getId();
                if (!kidId.equals(kid.getId())) {
                    if (kidExist.getName().equalsIgnoreCase(name)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                nameEdit.setError(getString(R.string.name_had_exist));
                return;
            }
        }

        String storage = getDatabase().getSettingValue("key_storage");
        StorageUtils.determineStorageOptions(this);

        // The old name is captured before it is overwritten, because renaming folders and
        // preferences needs it.
        String disName = kid.getName();
        kid.setAvatar(avatar);
        kid.setGender(gender);
        kid.setName(name);
        kid.setBirthday(birthday);
        if (isNewKid) {
            // The login theme index is the number of kids loaded when the screen opened, so a
            // third kid gets "2".
            kid.setLoginTheme("" + kids.size());//auto set login theme to current kid count
            String kidId = getDatabase().insertKid(kid);
            // Folder, default data and preference setup run only when insertKid returns an ID
            // other than DatabaseManager.defaultId.
            if (!DatabaseManager.defaultId.equals(kidId)) {
                kid.setId(kidId);
                StorageEnvironment.createKidEnvironment(kid.getName());

                // An extra environment is made on the configured storage only when that storage is
                // not the default one and currently exists.
                if(storage != null && !StorageEnvironment.isDefaultStorage(storage)
                        && StorageEnvironment.isStorageExist(this,storage)){
                    StorageEnvironment.createKidEnvironment(storage,kid.getName());
                    StorageEnvironment.createPublicEnvironment(storage);
                }

                KidHomeUtils.addKidDefaultData(this, getDatabase(), R.xml.configuration, kidId, kid.getName());
                KidHomeUtils.createDefaultWhitelist(this, getDatabase(), R.xml.configuration,
                        kidId, AccessStatus.ENABLE.toString());
                Kid parser = ConfigXmlParser.kidParser(this, R.xml.configuration);
                if (parser != null) {
                    // The configuration flags must equal "TRUE" exactly. Any other value leaves
                    // those preferences untouched.
                    if ("TRUE".equals(parser.getmBackgroundMusic())) {
                        for (int index = 0; index < backgroundMusicKeys.length; index++) {
                            KidPreferences.setBooleanPreference(this, kid, backgroundMusicKeys[index], true);
                        }
                    }
                    if ("TRUE".equals(parser.getmSoundEffect())) {
                        for (int index = 0; index < soundEffectKeys.length; index++) {
                            KidPreferences.setBooleanPreference(this, kid, soundEffectKeys[index], true);
                        }
                    }
                }
            }
        } else {
            getDatabase().updateKid(kid);
            // Renaming runs only when the name changed ignoring case. A case-only change such as
            // "ann" to "Ann" updates the database but leaves folders and preferences under the old
            // spelling.
            if (!name.equalsIgnoreCase(disName)) {
                for(String storagePath : StorageUtils.storagePaths){
                    File disRoot = StorageEnvironment.getKidRoot(storagePath,disName);
                    // With no old folder on this storage, a fresh environment is created for the
                    // default or configured storage, and renaming is skipped.
                    if(!disRoot.exists()){
                        if(StorageEnvironment.isDefaultStorage(storagePath) || (storage != null && storagePath.equals(storage))){
                            StorageEnvironment.createKidEnvironment(name);
                        }
                        continue;
                    }
                    StorageEnvironment.renameKidEnvironment(storagePath,name, disName);
                    // Both paths are built after the rename and end with a separator. They are
                    // used to repoint media records from the old folder to the new one.
                    final String oldPath = StorageEnvironment.getKidRoot(storagePath,disName).getAbsolutePath()
                            + File.separator;
                    final String newPath = StorageEnvironment.getKidRoot(storagePath,name).getAbsolutePath()
                            + File.separator;
                    // The media update runs on its own thread, so finish below does not wait for
                    // it.
                    new Thread() {
                        @Override
                        public void run() {
                            MediaQueries.updateMedia(getContentResolver(), oldPath, newPath);
                        }
                    }.start();
                }
                KidPreferences.renameKidPreferences(this, kid, disName);
            }
        }
        // This is the only path where saving closes the screen. Every validation failure returns
        // earlier with the activity still open.
        hideSoftInput();
        finish();
    }

    /**
     * Public so the avatar dialogs can call it. It updates both the staged value and the preview
     * image.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;

        avatarView.setImageBitmap(AvatarUtils.getAvatar(this, avatar));
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
        birthdayEdit.setText(birthday);
    }

    /**
     * Loads the kid's current type and password into the editor before making the panel visible.
     */
    private void showPasswordSetting() {
        String passwordType = kid.getPasswordType();
        String password = kid.getPassword();
        passwordSetting.init(passwordType, password);
        drawerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishSetting() {

    }

    @Override
    public void onPasswordTypeChanged(String passwordType) {
        // Called by KidPasswordSetting when the user picks a different type, so the label and the
        // kid's type follow at once.
        updatePasswordType(passwordType);
    }

    /**
     * Builds the label as the password string followed by the type in parentheses. It writes the
     * type into kid immediately, unlike the other staged fields, and maps any unrecognised type to
     * NONE.
     */
    private void updatePasswordType(String passwordType) {
        String value, temp;
        if (passwordType.equals(PasswordType.NUMBER.toString())) {
            value = getString(R.string.number);
            temp = getString(R.string.password);
            passwordEdit.setText(temp + "(" + value + ")");
            kid.setPasswordType(PasswordType.NUMBER.toString());
        } else if (passwordType.equals(PasswordType.PATTERN.toString())) {
            value = getString(R.string.pattern);
            temp = getString(R.string.password);
            passwordEdit.setText(temp + "(" + value + ")");
            kid.setPasswordType(PasswordType.PATTERN.toString());
        } else {
            value = getString(R.string.none);
            temp = getString(R.string.password);
            passwordEdit.setText(temp + "(" + value + ")");
            kid.setPasswordType(PasswordType.NONE.toString());
        }
    }

    /**
     * While the password panel is visible, a touch that starts outside it closes the panel only if
     * the password is valid. The password is then stored in kid and the touch is consumed.
     * Otherwise the event falls through to normal dispatch and the panel stays open.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handle;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (drawerLayout.getVisibility() == View.VISIBLE) {
                    if (!isTouchInView(ev, passwordSetting)) {
                        if (passwordSetting.isPasswordValid()) {
                            kid.setPassword(passwordSetting.getPassword());
                            drawerLayout.setVisibility(View.GONE);
                            handle = true;
                            break;
                        }
                    }
                }
                // intentional fall through
            default:
                handle = super.dispatchTouchEvent(ev);
                break;
        }
        return handle;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen position, with edges inclusive.
     * For a view at (100, 200) that is 50 wide, x from 100 to 150 counts as inside.
     */
    public boolean isTouchInView(MotionEvent ev, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float evX = ev.getRawX();
        float evY = ev.getRawY();
        return evX >= location[0] && evX <= location[0] + view.getWidth() &&
                evY >= location[1] && evY <= location[1] + view.getHeight();
    }

    /**
     * The drawer callbacks are empty, because the drawer is never opened by gesture and only its
     * visibility is used.
     */
    @Override
    public void onDrawerClosed(View arg0) {
    }

    @Override
    public void onDrawerOpened(View arg0) {
    }

    @Override
    public void onDrawerSlide(View arg0, float arg1) {
    }

    @Override
    public void onDrawerStateChanged(int arg1) {
    }
}
