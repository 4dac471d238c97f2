/*
 * Base fragment that stays subscribed to the default EventBus for its whole life. It also keeps
 * the host activity, builds shared image options that use the default icon while loading and on
 * failure, and calls the refreshData hook on every resume.
 */
package com.ralnoro.iwawa.iwawaapps.applist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralnoro.iwawa.iwawahome_lite.R;

import de.greenrobot.event.EventBus;

import org.xutils.image.ImageOptions;

public class BaseFragment extends Fragment
{
    protected Activity activity;
    protected ImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration here is matched by unregister in onDestroy, so a subclass's
        // onEventMainThread methods run even while the fragment is stopped.
        EventBus.getDefault().register(this);

        activity = getActivity();

        imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.ic_default)
                .setFailureDrawableId(R.drawable.ic_default)
                .build();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        refreshData();
    }

    protected void refreshData()
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
