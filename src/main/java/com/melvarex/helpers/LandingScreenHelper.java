/*
 * Decides whether the landing screen is skipped: always when no landing URL is set, when offline
 * and the screen is marked skippable, and otherwise according to the display mode and the user's
 * store or editor subscription; any other mode shows it.
 */
package com.melvarex.helpers;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.utils.Utils;

public class LandingScreenHelper {

  public static boolean landingScreenShouldBeSkipped(Context context) {
    if (Utils.isEmptyString(AppParameters.LANDING_SCREEN_URL)) {
      return true;
    }

    // Being offline skips the screen only when it is also marked skippable; otherwise the mode
    // checks below still run.
    if (!Utils.isNetworkReachable(context) && AppParameters.LANDING_SCREEN_SKIPPABLE) {
      return true;
    }

    SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    if (AppParameters.LANDING_SCREEN_DISPLAY_MODE == LandingScreenDisplayMode.SKIP_FOR_ALL_SUBSCRIBERS) {
      return secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
    }

    if (AppParameters.LANDING_SCREEN_DISPLAY_MODE == LandingScreenDisplayMode.SKIP_FOR_EDITOR_SUBSCRIBERS) {
      return secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
    }

    if (AppParameters.LANDING_SCREEN_DISPLAY_MODE == LandingScreenDisplayMode.SKIP_FOR_STORE_SUBSCRIBERS) {
      return secureDataHandler.hasActiveStoreSubscription();
    }

    return false;
  }
}
