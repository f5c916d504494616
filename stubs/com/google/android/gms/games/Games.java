// Stand-in for Google Play Games services' Games (a sign-in service that no registry serves):
// only the members that TalterelMainActivity calls. Sign-out and unlocks go to the log under
// the tag "Games".
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /**
     * Returns nothing here, unlike Play services, whose signOut returns a PendingResult.
     */
    public static void signOut(GoogleApiClient client) {
        Log.d("Games", "signOut");
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            Log.d("Games", "unlock " + id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
