/*
 * Stand-in for com.google.android.gms.appinvite.AppInviteInvitation of Google Play services (not
 * served by Maven Central). The builder makes an invitation Intent addressed to the Play services
 * package, which is not part of this build, so no activity takes it.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private static final String ACTION_INVITE = "com.google.android.gms.appinvite.INVITE";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_DEEP_LINK = "deep_link";
    private static final String EXTRA_INVITATION_IDS = "invitation_ids";

    private AppInviteInvitation() {
    }

    /** The ids of the invitations sent, carried by a successful result; else none. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = null;
        if (resultCode == Activity.RESULT_OK && result != null) {
            ids = result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        }
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {

        private final Intent intent;

        public IntentBuilder(CharSequence title) {
            intent = new Intent(ACTION_INVITE);
            intent.setPackage(PLAY_SERVICES_PACKAGE);
            intent.putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
