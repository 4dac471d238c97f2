/*
 * Checks how AppGridUtils.getDataAndSorting rebuilds HomeApplication.installedApps for a kid. The
 * order saved in the database is kept, apps no longer installed drop out, and newly enabled apps
 * follow the saved ones. The first test walks KidFlow from first run through login to the kid home
 * and rewrites the saved order with deleteKidAppsDrag and insertApps3. It then changes the
 * installed packages and runs the sorting again. The second test checks that each grid adapter's
 * asset loader returns null for a missing icon.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.content.Intent;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.KidFlow;
import com.ralnoro.iwawahome2.ui.KidHomePageActivity;
import com.ralnoro.iwawahome2.ui.KidLoginPageActivity;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppGridUtilsTest extends AppTestCase {

    /**
     * Reduces items to their entries so whole orders can be compared in one assertion.
     */
    private static List<String> entries(List<KidHomeAppInfo> items) {
        List<String> entries = new ArrayList<String>();
        for (KidHomeAppInfo item : items) {
            entries.add(item.getmEntry());
        }
        return entries;
    }

    @Test
    public void theSavedOrderIsKeptGoneAppsLeaveAndNewOnesComeLast() throws Exception {
        KidFlow.device();
        Intent login = KidFlow.firstRun("Ann");
        KidFlow.installForKid(db(), "com.example.a", "A");
        KidLoginPageActivity page = KidFlow.open(login);
        KidFlow.tap(page.findViewById(R.id.llt_loginhead));
        KidHomePageActivity home = KidFlow.next(page);
        String kid = db().getActiveKidId();
        // After login the five folders come first and the one app installed for the kid comes
        // last.
        List<String> first = entries(HomeApplication.installedApps);
        assertEquals(Arrays.asList("folder/GAME", "folder/WEB", "folder/CAMERA", "folder/STORY",
                "folder/OTHER", "com.example.a/com.example.a.Main"), first);

        // The kid moves A to the front (the editor saves the whole list); then the calculator
        // (in the "Others" folder) is uninstalled and two more apps are enabled.
        List<KidHomeAppInfo> layout = db().getKidApps(kid);
        // Index 5 is app A, the last of the six entries above; it moves to index 0.
        layout.add(0, layout.remove(5));
        // The old rows are deleted before the whole list is inserted again, as the editor saves
        // it.
        db().deleteKidAppsDrag(kid);
        db().insertApps3(kid, layout);
        shadowOf(app().getPackageManager()).deletePackage(KidFlow.CALCULATOR);
        KidFlow.installForKid(db(), "com.example.b", "B");
        KidFlow.installForKid(db(), "com.example.c", "C");

        // Sorting is rerun as it runs for a home that has already started.
        HomeApplication.isStarted = true;
        AppGridUtils.getDataAndSorting(home, kid);
        assertEquals(Arrays.asList("com.example.a/com.example.a.Main", "folder/GAME",
                "folder/WEB", "folder/CAMERA", "folder/STORY", "folder/OTHER",
                "com.example.b/com.example.b.Main", "com.example.c/com.example.c.Main"),
                entries(HomeApplication.installedApps));
        List<String> others = new ArrayList<String>();
        // Index 5 in the new order is folder/OTHER; with the calculator gone, only Themes remains
        // inside it.
        for (FolderAppInfo app : HomeApplication.installedApps.get(5).getData().getInfoList()) {
            others.add(app.getAppName());
        }
        assertEquals(Arrays.asList("Themes"), others);
        // The folder's entry list names its apps, here only the theme screen.
        assertEquals(Arrays.asList(
                "com.ralnoro.iwawa.iwawahome_lite/com.ralnoro.iwawahome2.ui.KidThemeSelectActivity"),
                HomeApplication.installedApps.get(5).getFolderEntry().getmEntry());
    }

    @Test
    public void aMissingIconAssetGivesEveryGridNoPicture() {
        String missing = "bg/no_such_icon.png";
        List<KidHomeAppInfo> apps = new ArrayList<KidHomeAppInfo>();
        List<FolderAppInfo> items = new ArrayList<FolderAppInfo>();
        assertNull(new com.ralnoro.iwawahome2.adapters.KidAppsAdapter(apps, app(), null, null)
                .getImageFromAssetsFile(app(), missing));
        assertNull(new com.ralnoro.iwawahome2.adapters.KidClickAppsAdapter(apps, app(), null)
                .getImageFromAssetsFile(app(), missing));
        assertNull(new com.ralnoro.iwawahome2.adapters.KidHomeGridAdapter(apps, app(), null, 12)
                .getImageFromAssetsFile(app(), missing));
        assertNull(new AppGridAdapter(items, app()).getImageFromAssetsFile(app(), missing));
        assertNull(new FolderGridAdapter(items, app()).getImageFromAssetsFile(app(), missing));
    }
}
