/*
 * What the parent-area tests share: seeding the account and kids as the first run does, typing on
 * the number keyboard, and opening the activity that a screen started.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w1024dp-h768dp")
public abstract class ParentTestSupport extends AppTestCase {

    private static final int[] KEYS = {R.id.mbtn_num0, R.id.mbtn_num1, R.id.mbtn_num2,
            R.id.mbtn_num3, R.id.mbtn_num4, R.id.mbtn_num5, R.id.mbtn_num6, R.id.mbtn_num7,
            R.id.mbtn_num8, R.id.mbtn_num9};

    /**
     * The first run's account (settings and parent from res/xml/configuration.xml), then the
     * parent password as the account screen stores it.
     */
    protected void seedParent(String password) {
        grantStartPermissions();
        KidHomeUtils.createDefaultAccount(app(), db(), R.xml.configuration,
                DefaultAccountConfig.class);
        db().saveParentLoginPassword(password);
    }

    /** A kid saved as the welcome form saves the first one. */
    protected String addKid(String name, String passwordType, String password) {
        Kid kid = new Kid();
        kid.setName(name);
        kid.setParentId(db().getParentId());
        kid.setGender("BOY");
        kid.setAvatar("0");
        kid.setBirthday("2018-05-01");
        kid.setPasswordType(passwordType);
        kid.setPassword(password);
        String id = db().insertKid(kid);
        db().setActiveKid(id);
        KidHomeUtils.addKidDefaultData(app(), db(), R.xml.configuration, id, name);
        KidHomeUtils.createDefaultWhitelist(app(), db(), R.xml.configuration, id,
                AccessStatus.ENABLE.toString());
        return id;
    }

    protected static void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            root.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /** Runs the main looper's work due within ms. */
    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected <T extends Activity> T open(Class<T> cls, String route) {
        return open(cls, ActivityRouter.getIntent(app(), route));
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity that from started last, which must be one of cls. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> cls) {
        return startNext(from, cls).get();
    }

    protected static <T extends Activity> ActivityController<T> startNext(Activity from,
                                                                          Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The entries of a list, each scrolled into view in turn. */
    protected static List<View> entries(RecyclerView list) {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(0);
            views.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return views;
    }

    /** The tiles by their names. */
    protected static Map<String, View> tiles(Activity dashboard) {
        Map<String, View> tiles = new LinkedHashMap<String, View>();
        for (View entry : entries((RecyclerView) dashboard.findViewById(R.id.recycler_view))) {
            TextView name = entry.findViewById(R.id.tv_name);
            if (name != null) {
                tiles.put(name.getText().toString(), entry.findViewById(R.id.iv_icon));
            }
        }
        return tiles;
    }

    /** The screen that the dashboard's tile of that name opens. */
    protected <T extends Activity> T openFromDashboard(String tile, Class<T> cls) {
        Activity dashboard = open(ParentHomepageActivity.class, "parent_homepage");
        tiles(dashboard).get(tile).performClick();
        return openNext(dashboard, cls);
    }

    protected static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
