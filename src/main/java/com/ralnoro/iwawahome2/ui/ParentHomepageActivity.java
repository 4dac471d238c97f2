/*
 * Builds the parent dashboard, a sectioned grid of tiles read from resource arrays and shown in a
 * RecyclerView with a section-aware layout manager. Each tile opens a management screen, either
 * directly or after a kid is picked. buildContentSections fills the flat sections list, and
 * SectionAdapter reads it by position and hands each entry to a view holder chosen by item view
 * type. Unless adFree is set or the register config is valid, an interstitial ad is loaded for the
 * back action and a PurchaseManager is created. A matching no-ads purchase sets adFree, rebuilds
 * the list without the no-ads tile and refreshes the adapter.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralnoro.iwawa.iwawaapps.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ralnoro.iwawa.util.GridSpacingDecoration;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.PurchaseHelper;
import com.ralnoro.iwawahome2.utils.PurchaseManager;
import com.ralnoro.iwawahome2.utils.billing.BillingInventory;
import com.ralnoro.iwawahome2.utils.billing.BillingPurchase;
import com.ralnoro.iwawahome2.utils.billing.BillingResult;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Back navigation and billing results both come back into this activity. TitleBar reports back
 * clicks through onBackClick, and PurchaseManager reports through the PurchaseCallback methods.
 */
public class ParentHomepageActivity extends AdSupportActivity implements
		TitleBar.OnBackClickListener, PurchaseManager.PurchaseCallback {
	/**
	 * Reloaded from the database in every onStart, so kids added or removed on other screens are
	 * seen here. launchKidActivity reads it to decide between opening a screen directly and
	 * showing the picker.
	 */
	private List<Kid> kids;

	/**
	 * Stays null when ads are off, which is why onBackClick checks it for null before use.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Created only under the same condition that adds the no-ads tile. onDestroy disposes of it
	 * and clears it, and onActivityResult routes request code 1031 to it.
	 */
	private PurchaseManager billingHelper;

	private RecyclerView recyclerView;
	/**
	 * Headers and tiles share one flat list, so a list index is also the adapter position. Each
	 * entry's sectionFirstPosition points back to the index of its section's header.
	 */
	private List<SectionItem> sections;
	private SectionAdapter adapter;
	/**
	 * Column count applied to every item in onBindViewHolder; it is re-read from resources when
	 * the orientation changes.
	 */
	private int gridColumns;

	private static final String TAG14 = ParentHomepageActivity.class.getSimpleName();
	private Context context;
	/**
	 * Starts as UNDEFINED so the first configuration change always re-reads the column count.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private String jumpLabel = "Jump";
	private final int defaultFlag = 0;

	/**
	 * Message 0 asks to leave for the kid home page, but only once TimeLimitService has an
	 * instance.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					parentPage();
					break;
				default:
					break;
			}
		}

		// waits until the time limit service is running, then opens the kid home page
		public void parentPage() {
			// With no service instance yet, the same message is re-posted 300 ms later, so this
			// polls with no retry limit until the service exists.
			if (TimeLimitService.getInstance() == null) {
				ParentHomepageActivity.this.handler.sendEmptyMessageDelayed(0, 300L);
			} else {
				ParentHomepageActivity.this.finishTheme();
				ParentHomepageActivity.this.launchThemePage("kid_home_page");
			}
		}
	};

	/**
	 * Order matters here. showPermissionDialog fills gridColumns and sections before setupViews
	 * attaches the adapter, so the first layout already has data. startHideBarsTimer runs last and
	 * may start loading the ad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_homepage);

		PrefsUtils.saveHomeArea(this, HomeArea.PARENTHOME.toString());
		HomeApplication.isRunning = true;

		context = this;
		showPermissionDialog();
		setupViews();

		startHideBarsTimer();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The kid list is read on every start, not only on create.
		kids = getDatabase().loadKids();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing connection and drops the reference, so a later callback cannot
		// reach a disposed helper through this field.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change triggers a rebind. notifyDataSetChanged sends every item
		// back through onBindViewHolder, which applies the new column count.
		if (orientation != newConfig.orientation) {
			gridColumns = getResources().getInteger(
					R.integer.parent_homepage_grid_columns);
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 belongs to the invite that ShareDialog starts on this activity, and code
		// 1031 goes to the billing helper. Any result not consumed falls through to super.
		boolean handled = false;
		Log.d(TAG14, "onActivityResult: requestCode=" + requestCode
				+ ", resultCode=" + resultCode);
		if (requestCode == 0) {
			// getInvitationIds is only called for a successful result.
			if (resultCode == RESULT_OK) {
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
						data);
				// Log each sent invitation
				for (String id : ids) {
					Log.d(TAG14, "onActivityResult: sent invitation " + id);
				}
			}
		}else if(requestCode == 1031) {
			if(billingHelper == null){
				super.onActivityResult(requestCode, resultCode, data);
			}else {
				// If the helper throws, the user sees a toast and the result counts as unhandled,
				// so super still receives it.
				try {
					handled = billingHelper.handleActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
					handled = false;
					e.printStackTrace();
					Toast.makeText(this, R.string.cant_make_purchases, Toast.LENGTH_SHORT).show();
				}
				if (!handled) super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onBackClick() {
		if (!adFree && interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			returnToLogin();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		onBackClick();
		Log.d(TAG14, "back pressed.");
	}

	/**
	 * Shows no dialog itself. It sets the column count, builds the section list and, while ads
	 * apply, creates the billing helper with this activity as its listener.
	 */
	private void showPermissionDialog() {
		gridColumns = getResources().getInteger(R.integer.parent_homepage_grid_columns);
		buildContentSections();
		if (!adFree && !com.ralnoro.registerlib.ConfigReader.isRegisterConfigValid()) {
			billingHelper = new PurchaseManager(this);
			billingHelper.setOnPurchaseListener(this);
		}
	}

	/**
	 * Create a section data list
	 */
	private void buildContentSections() {
		sections = new ArrayList<ParentHomepageActivity.SectionItem>();

		// Only the exact stored value "FALSE" hides the store tile; any other value, including
		// null, keeps it.
		boolean isiwawaEnabled = !"FALSE".equals(getDatabase().getSettingValue("key_iwawastore_enabled"));

		String[] keys = getResources().getStringArray(
				R.array.parent_homepage_content_keys);
		String[] names = getResources().getStringArray(
				R.array.parent_homepage_content_names);
		TypedArray iconIds = getResources().obtainTypedArray(
				R.array.parent_homepage_content_icons);
		// keys, names, icons and masks are parallel arrays: entry i of each describes the same
		// tile. An icon or mask entry that is not a resource yields 0.
		int[] icons = new int[iconIds.length()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = iconIds.getResourceId(i, 0);
		}
		// A TypedArray must be recycled once its ids have been copied out.
		iconIds.recycle();
		TypedArray maskIds = getResources().obtainTypedArray(
				R.array.parent_homepage_content_masks);
		int[] masks = new int[maskIds.length()];
		for (int i = 0; i < masks.length; i++) {
			masks[i] = maskIds.getResourceId(i, 0);
		}
		maskIds.recycle();

		// section 1
		sections.add(new SectionItem(true, 1, GridSLM.ID, 0));
		for (int i = 0; i < keys.length; i++) {
			// check conditions for excluding items
			if (!isiwawaEnabled && keys[i].equals("store")) {
				continue;
			}
			// All content tiles point their first position at 0, the index of header 1.
			SectionItem item = new SectionItem(false, 1, GridSLM.ID, 0);
			item.setKey(keys[i]);
			item.setName(names[i]);
			item.setIconRes(icons[i]);
			item.setMaskRes(masks[i]);
			sections.add(item);
		}

		// The phone tile appears only when hasTelephony and isInstallationIwawaCall both return
		// true.
		boolean enableMMS = hasTelephony() && isInstallationIwawaCall();

		keys = getResources().getStringArray(
				R.array.parent_homepage_account_keys);
		names = getResources().getStringArray(
				R.array.parent_homepage_account_names);
		iconIds = getResources().obtainTypedArray(
				R.array.parent_homepage_account_icons);
		icons = new int[iconIds.length()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = iconIds.getResourceId(i, 0);
		}
		iconIds.recycle();
		maskIds = getResources().obtainTypedArray(
				R.array.parent_homepage_account_masks);
		masks = new int[maskIds.length()];
		for (int i = 0; i < masks.length; i++) {
			masks[i] = maskIds.getResourceId(i, 0);
		}
		maskIds.recycle();
		
		// section 2
		int sectionNumber = sections.size();
		sections.add(new SectionItem(true, 2, GridSLM.ID, sectionNumber));
		for (int i = 0; i < keys.length; i++) {
			// Skipping a key also skips its name, icon and mask, because all four are read with
			// the same i.
			if (!enableMMS && keys[i].equals("phone"))
				continue;
			SectionItem item = new SectionItem(false, 2, GridSLM.ID, sectionNumber);
			item.setKey(keys[i]);
			item.setName(names[i]);
			item.setIconRes(icons[i]);
			item.setMaskRes(masks[i]);
			sections.add(item);
		}

		// no more ads
		if (!adFree && !com.ralnoro.registerlib.ConfigReader.isRegisterConfigValid()) {
			sectionNumber = sections.size();
			// Section 5 maps to view type 5 in getItemViewType and is laid out as a linear section
			// rather than a grid.
			sections.add(new SectionItem(false, 5, LinearSLM.ID, sectionNumber));
		}
	}

	/**
	 * initialize views
	 */
	private void setupViews() {

		// setup title bar
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setMode(8);
		titleBar.setOnBackClickListener(this);

		// setup recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// The horizontal and vertical gaps between tiles come from dimension resources.
		recyclerView.addItemDecoration(new GridSpacingDecoration(
				0,
				getResources().getDimensionPixelSize(
						R.dimen.parent_homepage_gridview_horizontal_space),
				getResources().getDimensionPixelSize(
						R.dimen.parent_homepage_gridview_vertical_space)));
		// The superslim LayoutManager groups items into sections using the LayoutParams set in
		// onBindViewHolder, not the adapter order alone.
		recyclerView.setLayoutManager(new LayoutManager(this));
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(null);

		// setup recycler adapter
		adapter = new SectionAdapter();
		// Stable ids are taken from getItemId, which returns the position.
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);

	}

	/**
	 * load the interstitial ad unless ads are disabled
	 */
	@Override
	protected void startHideBarsTimer() {
		// The base timer is always started. The ad setup that follows is skipped entirely when
		// adFree is set or the register config is valid, and interstitialAd then stays null.
		super.startHideBarsTimer();
		if (adFree || com.ralnoro.registerlib.ConfigReader.isRegisterConfigValid()) return;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.parent_home_interstitial_ad_unit_id));
		// Set an AdListener.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				returnToLogin();
			}
		});
		// Devices registered with addTestDevice receive test ads from the ads SDK instead of live
		// ones.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("9C52050EC478D6ED1BE397850D10B962")
				.addTestDevice("491C94BB65E6AE99376D22FEDDED350A")
				.addTestDevice("4603102319783EDF98E24B48DE96E886")
				.addTestDevice("28A7386486FE0243E150101F4ADEDDEB")
				.addTestDevice("B971FDB77561C2EC81688518BB5FFC2B")
				.addTestDevice("F664354C22D174EE918D2453F17A835C")
				.addTestDevice("FF5FD8E7018C6A2A2580BC41CCC323FC")
				.addTestDevice("840508054086679944B89909BA80E459")
				.addTestDevice("7AE573F5653CED37F681565FDC6B1D35")
				.addTestDevice("23826C0ADC0F1E4A1648DCC88F1AA596")
				.build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * return to kids selecting page
	 */
	private void returnToLogin() {
		if (HomeApplication.isHidden) {
			PrefsUtils.saveHomeArea(ParentHomepageActivity.this,
					HomeArea.LOGINHOME.toString());
			replaceWithTheme("kid_login_page");
		} else {
			PrefsUtils.saveHomeArea(ParentHomepageActivity.this,
					HomeArea.LOGINHOME.toString());
			replaceWithTheme("kid_login_page");
		}
		HomeApplication.isInitialized = false;
		HomeApplication.isRunning = false;
	}

	/**
	 * launch activity with Kid object depending on how many kids exist
	 *
	 * @param key
	 */
	private void launchKidActivity(String key) {
		if (kids == null || kids.size() < 1)
			return;
		if (kids.size() == 1) {
			Intent intent = ActivityRouter.getIntent(ParentHomepageActivity.this, key);
			intent.putExtra("kid", kids.get(0));
			startActivity(intent);
		} else {
			showKidPicker(key);
		}
	}

	/**
	 * show a dialog to pick a kid from the list view
	 *
	 * @param key
	 */
	private void showKidPicker(String key) {
		// Removes any picker already shown under the same tag, so repeated taps leave one dialog
		// on the back stack.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("kids-dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// A new ArrayList is passed because newInstance stores the kids with
		// putParcelableArrayList, which needs an ArrayList.
		KidPickerDialog kidDialog = KidPickerDialog.newInstance(key,
				new ArrayList<Kid>(kids));
		kidDialog.show(ft, "kids-dialog");
	}

	@Override
	public void onSetupFinished(BillingResult result) {

	}

	@Override
	public void onQueryInventoryFinished(BillingInventory inventory) {

	}

	@Override
	public void onFindPurchase(BillingPurchase purchase) {
		if (purchase != null && "iwawahome.no_more_ads".equals(purchase.getSku())) {
			adFree = true;
			PurchaseHelper.savePurchase(this, "NO_MORE_ADS");
			// After adFree is set, rebuilding leaves the no-ads tile out. onBackClick checks
			// adFree first, so an ad already loaded is no longer shown.
			stopHideBarsTimer();
			buildContentSections();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNotFindPurchase(BillingPurchase purchase) {

	}

	@Override
	public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
		if (result.isFailure()) {
			if (result.getResponse() != -1005)
				Toast.makeText(this, R.string.cant_make_purchases, Toast.LENGTH_SHORT).show();
		} else if (billingHelper.isPurchaseValid(purchase)) {
			if ("iwawahome.no_more_ads".equals(purchase.getSku())) {
				adFree = true;
				PurchaseHelper.savePurchase(this, "NO_MORE_ADS");
				stopHideBarsTimer();
				buildContentSections();
				adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Picker dialog whose key and kid list travel in the fragment arguments, so they are available
     * again when the view is recreated.
     */
    public static class KidPickerDialog extends BaseDialogFragment {

        private List<Kid> kids;

        private KidAdapter kidAdapter;

        public static KidPickerDialog newInstance(String key,
                                                  ArrayList<Kid> kids) {
            KidPickerDialog fragment = new KidPickerDialog();
            Bundle arguments = new Bundle();
            arguments.putString("activityKey", key);
            arguments.putParcelableArrayList("kids", kids);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The view is built in code: a title, a one-pixel divider line tinted like the title,
            // then the kid list.
            super.onCreateView(inflater, container, savedInstanceState);
            Context context = inflater.getContext();
            LinearLayout rootContainer = new LinearLayout(context);
            rootContainer.setOrientation(LinearLayout.VERTICAL);
            int padding = getResources().getDimensionPixelSize(
                    R.dimen.avatar_select_titile_padding);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            tlp.setMargins(padding, padding, 0, 0);

            TextView title = new TextView(context);
            title.setTextColor(context.getResources().getColor(R.color.text_color5));
            title.setTextSize(20);
            title.setText(R.string.select_account);
            title.setLayoutParams(tlp);

            View view = new View(context);
            view.setBackgroundColor(context.getResources().getColor(R.color.text_color5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(padding, padding, padding, 0);
            view.setLayoutParams(lp);

            final ListView listView = new ListView(inflater.getContext());
            listView.setDivider(new ColorDrawable(context.getResources().getColor(
                    R.color.transparent)));
            int horizontalPadding = getResources().getDimensionPixelSize(
                    R.dimen.avatar_select_horizontal_padding);
            int verticalPadding = getResources().getDimensionPixelSize(
                    R.dimen.avatar_select_vertical_padding);
            listView.setDividerHeight(horizontalPadding);
            listView.setPadding(horizontalPadding, horizontalPadding,
                    horizontalPadding, horizontalPadding);
            int hspace = getResources().getDimensionPixelSize(
                    R.dimen.avatar_select_character_gridview_hspacing);
            int vspace = getResources().getDimensionPixelSize(
                    R.dimen.avatar_select_character_gridview_vspacing);
            listView.setSelector(android.R.color.transparent);

            // The list comes back from the arguments in the order it was passed, and both the
            // adapter and the click handler index into it.
            kids = getArguments().getParcelableArrayList("kids");
            kidAdapter = new KidAdapter();
            listView.setAdapter(kidAdapter);
            final String key = getArguments().getString("activityKey");
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The dialog is dismissed before the screen for the chosen key opens, and that
                    // screen receives the tapped kid as the "kid" extra.
                    dismiss();
                    Intent intent = ActivityRouter.getIntent(getActivity(), key);
                    intent.putExtra("kid", kids.get(position));
                    getActivity().startActivity(intent);
                }
            });

            rootContainer.addView(title);
            rootContainer.addView(view);
            rootContainer.addView(listView);
            return rootContainer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dig = super.onCreateDialog(savedInstanceState);
            // The title feature is requested on the window before the dialog is returned.
            dig.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setRetainInstance(true);
            return dig;
        }

        @Override
        public void onResume() {
            int width;
            if (kids.size() == 3) {
                width = getResources().getDimensionPixelSize(
                        R.dimen.kid_select_3_columns_width);
            } else {
                width = getResources().getDimensionPixelSize(
                        R.dimen.kid_select_2_columns_width);
            }

            android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.avatar_box_width);
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            super.onResume();
        }

        /**
         * Caches the avatar and name views per row so rebinding skips findViewById.
         */
        private class KidViewHolder {
            CircleImageView avatar;
            TextView nameView;
        }

        private class KidAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // A missing list shows as an empty picker instead of throwing.
                return kids == null ? 0 : kids.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns null; row clicks look the kid up by position in kids instead.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                KidViewHolder holder;
                // New rows are inflated and tagged with their holder, while recycled rows reuse
                // the holder from their tag.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.profile, parent, false);
                    holder = new KidViewHolder();
                    holder.avatar = (CircleImageView) convertView
                            .findViewById(R.id.civ_avatar);
                    holder.nameView = (TextView) convertView
                            .findViewById(R.id.txt_name);
                    convertView.setTag(holder);
                } else {
                    holder = (KidViewHolder) convertView.getTag();
                }

                Kid kid = kids.get(position);
                // The avatar bitmap is fetched from AvatarUtils on every bind.
                holder.avatar.setImageBitmap(AvatarUtils.getAvatar(getActivity(),
                        kid.getAvatar()));
                holder.nameView.setText(kid.getName());
                return convertView;
            }
        }

    }

	/**
	 * Share chooser. Row 0 is always the Firebase invite entry, and row n (n ≥ 1) is the n-1 entry
	 * of the apps that accept a plain-text send.
	 */
	public static class ShareDialog extends DialogFragment {

		private ShareAppAdapter shareAdapter;

		static ShareDialog create2() {
			ShareDialog dialog = new ShareDialog();
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			PackageManager pm = getActivity().getPackageManager();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// Lists every activity that can take a text/plain ACTION_SEND and sorts them by
			// display name, so row order matches what the user reads.
			List<ResolveInfo> resInfos = pm.queryIntentActivities(share, 0);
			if (resInfos != null && resInfos.size() > 0) {
				Collections.sort(resInfos,
						new ResolveInfo.DisplayNameComparator(pm));
			}
			shareAdapter = new ShareAppAdapter(resInfos);
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.setup_invite_a_friend_app)
					.setAdapter(shareAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Row 0 is the invite entry; any other row maps back to its
									// ResolveInfo through getItem.
									if (which == 0) {
										sendGoogleInvite();
									} else {
										ResolveInfo info = (ResolveInfo) shareAdapter
												.getItem(which);
										shareViaApp(info);
									}
								}
							}).create();
		}

		/**
		 * Use Firebase invites
		 */
		private void sendGoogleInvite() {
			try {
				String subject = getString(R.string.setup_invite_a_friend_header);
				Intent intent = new AppInviteInvitation.IntentBuilder(
						getString(R.string.setup_invite_a_friend))
						.setMessage(subject)
						.setDeepLink(
								Uri.parse("http://app.example"))
						.build();
				getActivity().startActivityForResult(intent, 0);
			} catch (Exception e) {
				int errorCode = GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(getActivity());

				GoogleApiAvailability.getInstance().showErrorDialogFragment(
						getActivity(), errorCode, 1000);
				e.printStackTrace();
			}
		}

		/**
		 * Sends a subject and a body naming the app label to the chosen app's own activity, using
		 * an explicit component. Any failure is only logged.
		 */
		private void shareViaApp(ResolveInfo resInfo) {
			try {
				String subject = getResources().getString(
						R.string.setup_invite_a_friend_header);
				String app = getResources().getString(
						getActivity().getApplicationInfo().labelRes);
				String body = getResources().getString(
						R.string.setup_invite_a_friend_body, app);
				String invite = getResources().getString(
						R.string.setup_invite_a_friend_app);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				shareIntent.setType("text/plain");
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.setComponent(new ComponentName(
						resInfo.activityInfo.packageName,
						resInfo.activityInfo.name));
				startActivity(shareIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private class ShareAppAdapter extends BaseAdapter {
			private PackageManager pm;
			private List<ResolveInfo> resInfos;
			private LayoutInflater inflater;

			public ShareAppAdapter(List<ResolveInfo> resInfos) {
				this.resInfos = resInfos;
				pm = getActivity().getPackageManager();
				inflater = getActivity().getLayoutInflater();
			}

			@Override
			public int getCount() {
				// One row more than the app count for the invite entry. A null list still gives
				// that single row.
				return resInfos == null ? 1 : resInfos.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				// Positions are shifted by one to skip the invite row, and row 0 has no
				// ResolveInfo.
				return position == 0 ? null : resInfos.get(position - 1);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ShareItemHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.listview_share_item, parent, false);
					holder = new ShareItemHolder();
					holder.icon = (ImageView) convertView
							.findViewById(R.id.iv_icon);
					holder.label = (TextView) convertView
							.findViewById(R.id.txt_name);
					convertView.setTag(holder);
				} else {
					holder = (ShareItemHolder) convertView.getTag();
				}

				// Row 0 gets a fixed icon and label; other rows load the icon and label of their
				// app through the PackageManager.
				if (position == 0) {
					holder.icon.setImageResource(R.drawable.ic_icon_firebaseinvites);
					holder.label
							.setText(R.string.setup_invite_a_friend_app_firebase);
				} else {
					ResolveInfo info = resInfos.get(position - 1);
					holder.icon.setImageDrawable(info.loadIcon(pm));
					holder.label.setText(info.loadLabel(pm));
				}

				return convertView;
			}

			private class ShareItemHolder {
				public ImageView icon;
				public TextView label;
			}
		}
	}

    /**
     * One entry of the dashboard list, either a section header or a tile. sectionManager is the
     * superslim layout id for its section, and sectionFirstPosition is the list index of that
     * section's first entry.
     */
    private class SectionItem {

		private boolean header; // or content
		private String key;
		private String name;
		private int iconRes;
		private int maskRes;
		private int section;
		private int sectionManager;
		private int sectionFirstPosition;

		private SectionItem(boolean header, int section, int sectionManager,
				int sectionFirstPosition) {
			super();
			this.header = header;
			this.section = section;
			this.sectionManager = sectionManager;
			this.sectionFirstPosition = sectionFirstPosition;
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

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getIconRes() {
			return iconRes;
		}

		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}

		public int getMaskRes() {
			return maskRes;
		}

		public void setMaskRes(int maskRes) {
			this.maskRes = maskRes;
		}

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
			// Maps an entry to a view type. Sections 3, 4 and 5 give their own number, and any
			// other section gives 1 for a header and 2 for a tile. For example, the no-ads entry
			// gives 5, header 2 gives 1 and a content tile gives 2.
			SectionItem item = sections.get(position);
			int section = item.getSection();
			return section == 3 ? 3 : (section == 4 ? 4
					: (section == 5 ? 5 : (item.isHeader() ? 1 : 2)));
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			View view = holder.itemView;
			SectionItem item = sections.get(position);
			holder.bindItem(item);
			// Every entry's LayoutParams are converted to grid params and stamped with the column
			// count, layout id and first position. The superslim LayoutManager relies on these
			// values to place the entry in its section.
			LayoutManager.LayoutParams lp = GridSLM.LayoutParams
					.from(view.getLayoutParams());
			((GridSLM.LayoutParams) lp).setNumColumns(gridColumns);
			lp.setSlm(item.getSectionManager());
			lp.setFirstPosition(item.getSectionFirstPosition());
			view.setLayoutParams(lp);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			BaseViewHolder holder;
			// Types 1, 3, 4 and 5 have their own layouts; every other type, including 2, inflates
			// the tile layout.
			if (viewType == 1) {
				View header = getLayoutInflater().inflate(
						R.layout.parent_homepage_section_header, parent, false);
				holder = new HeaderViewHolder(header);
			}
			else if (viewType == 3) {
				View rate = getLayoutInflater().inflate(
						R.layout.parent_homepage_section_rate, parent, false);
				holder = new RateViewHolder(rate);
			} else if (viewType == 4) {
				View share = getLayoutInflater().inflate(
						R.layout.parent_homepage_section_share, parent, false);
				holder = new ShareViewHolder(share);
			} else if (viewType == 5) {
				View share = getLayoutInflater().inflate(
						R.layout.parent_homepage_section_no_ads, parent, false);
				holder = new NoAdsViewHolder(share);
			} else {
				View item = getLayoutInflater().inflate(
						R.layout.parent_homepage_section_item, parent, false);
				holder = new ItemViewHolder(item);
			}
			return holder;
		}

	}

	/**
	 * Keeps the entry last bound, so listeners created once in a constructor act on the entry the
	 * recycled view currently shows.
	 */
	private class BaseViewHolder extends RecyclerView.ViewHolder {

		protected SectionItem item;

		public BaseViewHolder(View itemView) {
			super(itemView);
		}

		public void bindItem(SectionItem item) {
			this.item = item;
		}

	}

	private class ItemViewHolder extends BaseViewHolder {

		private ImageView iconView;
		private TextView nameView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
			// The key is read at click time from the bound entry. Screens that manage one kid go
			// through launchKidActivity, account, settings and help open through
			// startThemeActivity, phone opens the call setup activity of another package, and exit
			// goes to exitApp. An unknown key opens nothing.
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = item.getKey();
					Map<String, String> dataMap = new HashMap<String, String>();
					if (key.equals("store")) {
						// The isStarted flag is set before the store activity opens.
						HomeApplication.isStarted = true;
						dataMap.put("Icon", "Children Application");
						Intent iwawastoreIntent = new Intent(ParentHomepageActivity.this, IWawaAppActivity.class);
						startActivity(iwawastoreIntent);
					} else if (key.equals("application")) {
						dataMap.put("Icon", "Applications");
						launchKidActivity("parent_application");
					} else if (key.equals("internet")) {
						dataMap.put("Icon", "Internet Access");
						launchKidActivity("parent_internet");
					} else if (key.equals("media")) {
						dataMap.put("Icon", "Media Content");
						launchKidActivity("parent_media");
					} else if (key.equals("account")) {
						dataMap.put("Icon", "Account");
						startThemeActivity("parent_account");
					} else if (key.equals("time")) {
						dataMap.put("Icon", "Time Limit");
						launchKidActivity("parent_time");
					} else if (key.equals("statistics")) {
						dataMap.put("Icon", "Statistics");
						launchKidActivity("parent_statistics");
					} else if (key.equals("setting")) {
						dataMap.put("Icon", "Setup");
						startThemeActivity("parent_settings");
					} else if (key.equals("phone")) {
						dataMap.put("Icon", "CallSetting");
						Intent homeIntent = new Intent(Intent.ACTION_MAIN);
						// Opened as a launcher entry in a new task. The phone tile only exists
						// when the call app check in buildContentSections passed.
						homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ComponentName comp = new ComponentName("com.ralnoro.iwawa.iwawacall", "com.ralnoro.iwawa.iwawacall.CallSetupActivity");
						homeIntent.setComponent(comp);
						startActivity(homeIntent);
					} else if (key.equals("help")) {
						dataMap.put("Icon", "Help");
						startThemeActivity("parent_help");
					} else if (key.equals("app_whitelist")) {
						dataMap.put("Icon", "App Whitelist");
						launchKidActivity("parent_app_whitelist");
					} else if (key.equals("exit")) {
						dataMap.put("Icon", "Exit");
						exitApp();
					} else {
						dataMap.put("Icon", "Unknow");
					}

				}
			});
			nameView = (TextView) itemView.findViewById(R.id.tv_name);
		}

		@Override
		public void bindItem(SectionItem item) {
			super.bindItem(item);
			// The icon resource is drawn as the background, with the mask image drawn over it.
			iconView.setBackgroundResource(item.getIconRes());
			iconView.setImageResource(item.getMaskRes());
			nameView.setText(item.getName());
		}

	}

	private class HeaderViewHolder extends BaseViewHolder {

		private TextView titleView;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.txt_title);
		}

		@Override
		public void bindItem(SectionItem item) {
			super.bindItem(item);
			// Only sections 1 and 2 set a title; any other header keeps whatever text the view
			// already holds.
			int section = item.getSection();
			if (section == 1)
				titleView.setText(R.string.manage_content);
			else if (section == 2)
				titleView.setText(R.string.manage_account);
		}

	}

	private class RateViewHolder extends BaseViewHolder {

		public RateViewHolder(View itemView) {
			super(itemView);
			itemView.findViewById(R.id.mllyt_rate).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens this app's page in a market app. If no app handles market
                            // URIs, the ActivityNotFoundException is logged and nothing opens.
                            Uri uri = Uri.parse("market://details?id="+ getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

		}

	}

	private class ShareViewHolder extends BaseViewHolder {

		public ShareViewHolder(View itemView) {
			super(itemView);
			ImageView iconShare = (ImageView) itemView
					.findViewById(R.id.iv_share);
			Locale locale = Locale.getDefault();
			// Only a zh language with a CN country gets the first share icon; every other locale
			// gets the second.
			if ("zh".equals(locale.getLanguage())
					&& "CN".equals(locale.getCountry())) {
				iconShare.setImageResource(R.drawable.ic_fenxiang01);
			} else {
				iconShare.setImageResource(R.drawable.ic_fenxiang02);
			}
			itemView.findViewById(R.id.mllyt_share).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
                            // share
                            ShareDialog dialog = ShareDialog.create2();
                            dialog.show(getFragmentManager(), "share_dialog");
                        }
                    });

		}

	}

	private class NoAdsViewHolder extends BaseViewHolder {

		public NoAdsViewHolder(View itemView) {
			super(itemView);
			itemView.findViewById(R.id.mllyt_no_more_ads).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// billing
							try {
                                // Starts the no-ads purchase flow; its result comes back through
                                // onActivityResult code 1031 to onPurchaseFinished. If starting
                                // the flow throws, a toast says purchases are unavailable.
                                billingHelper.purchaseNoMoreAds();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(ParentHomepageActivity.this, R.string.cant_make_purchases, Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		}
	}

	/**
	 * Leaves to another launcher only when more than one home activity is installed. It then sets
	 * the initialized flag, stops the time limit and app filter services, records BACKTOANDROID
	 * and kills the app. With one or no other home activity, it behaves like a back press.
	 */
	private void exitApp() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 1) {
            HomeApplication.isInitialized = true;
            TimeLimitService.stopService(getApplicationContext());
            MyAppFilterService.stopAppFilterService(getApplicationContext());
            PrefsUtils.saveHomeArea(ParentHomepageActivity.this, HomeArea.BACKTOANDROID.toString());
            killAppAndGoHome();

		} else {
			onBackClick();
		}
	}
}
