/*
 * Routes analytics and crash reporting through one lazily created shared instance: Firebase
 * analytics receives events and user properties, Crashlytics receives exceptions, and the Piano
 * wrapper receives page-display and search events. Firebase calls are skipped when the gathering
 * flag in AppParameters is off. Piano calls are skipped until initATInternet has run with a site
 * id and a collect domain, and consent changes reach Piano only after that. Each Piano event first
 * sets the user from the active editor subscription.
 */
package com.melvarex.helpers;

import android.content.Context;

import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.wrapper.PianoAnalyticsWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordarex.grimper.GenericMagDataHolder;

public class AnalyticsManager
{
    /**
     * Created on the first call to getAnalyticsManagerInstance and reused after that.
     */
    private static AnalyticsManager analyticsManagerSharedInstance;

    /**
     * Set only by initATInternet once both Piano parameters are present; it gates Piano consent
     * updates and the Piano event methods.
     */
    private Boolean isPianoInit = false;

    private AnalyticsManager()
    {
        // Obtains the Firebase analytics instance with the shared data holder as context; the
        // result is not kept, so later calls fetch it again.
        FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance());
    }


    public static AnalyticsManager getAnalyticsManagerInstance()
    {
        if(null == analyticsManagerSharedInstance)
            analyticsManagerSharedInstance = new AnalyticsManager();
        return analyticsManagerSharedInstance;
    }

    /** Gestion du consentement d'utilisation de données aux SDK ATI, Firebase ...........*/
    public void setAnalyticsCollectionEnabled(Boolean enabled)
    {
        FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance()).setAnalyticsCollectionEnabled(enabled);
        // Before Piano is initialized the consent value is not forwarded; initATInternet later
        // sends the gathering flag instead of this value.
        if (isPianoInit)
            PianoAnalyticsWrapper.updatePianoConsent(enabled);
    }

    public void setCrashlyticEnabled(Boolean enabled)
    {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    /**Analytics pour Firebase ...............................................................*/
    public void sendTag(AnalyticTag tag)
    {
        if (analyticsNotApplicable())
            return;

        FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance()).logEvent(tag.getTagName(),tag.getTagParametersBundle());
    }

    public void setUserProperty(String key,String value)
    {
        if (analyticsNotApplicable())
            return;

        FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance()).setUserProperty(key,value);
    }

    public void reportException(Exception exception)
    {
        // The stack trace is printed when analytics does not apply; otherwise the exception goes
        // to crash reporting, which sends it only while its collection is enabled.
        if (analyticsNotApplicable())
            exception.printStackTrace();
        else
            FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private Boolean isDebug()
    {
        // Returns false, so analyticsNotApplicable depends only on the gathering flag.
        return false;
    }

    private boolean analyticsNotApplicable()
    {
        return !AppParameters.ANALYTICS_GATHERING_ACTIVATED || isDebug();
    }

    /**Analytics pour ATI ...................................................................*/
    public void initATInternet(Context context)
    {
        if(null != AppParameters.ATI_SITE_ID && ! AppParameters.ATI_SITE_ID.isEmpty() && null != AppParameters.ATI_COLLECT_DOMAIN && ! AppParameters.ATI_COLLECT_DOMAIN.isEmpty())
        {
            // parseInt throws NumberFormatException if the site id is not numeric, and in that
            // case isPianoInit stays false.
            PianoAnalyticsWrapper.init(context,AppParameters.ATI_COLLECT_DOMAIN,Integer.parseInt(AppParameters.ATI_SITE_ID));
            isPianoInit = true;

            // Piano consent starts from the app-wide gathering flag, not from any value passed
            // earlier to setAnalyticsCollectionEnabled.
            PianoAnalyticsWrapper.updatePianoConsent(AppParameters.ANALYTICS_GATHERING_ACTIVATED);
        }
    }

    public void addScreen(String screenIdentifier, String screenLevel2, String screenLevel3)
    {
        boolean isDebug = isDebug();
        // Unlike the Firebase methods, this checks only isDebug and Piano initialization, not
        // ANALYTICS_GATHERING_ACTIVATED.
        if (isDebug || !isPianoInit)
        return;

        String pianoUserId = null;
        String pianoUserProfile = null;
        EditorSubscription editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        // A user id and profile are sent only for a connected subscription with a non-null id;
        // otherwise both stay null. For example, a connected user with an empty profile is sent
        // with profile "none".
        if(editorSubscription.isConnectedToEditor() && null != editorSubscription.getUserId()) {
            pianoUserId = editorSubscription.getUserId();
            pianoUserProfile = editorSubscription.getProfile();
            if(null == pianoUserProfile || pianoUserProfile.isEmpty())
                pianoUserProfile = "none";
        }
        PianoAnalyticsWrapper.setUser(pianoUserId,pianoUserProfile);
        PianoAnalyticsWrapper.sendPageDisplayEvent(screenIdentifier, screenLevel2, screenLevel3);
    }

    public void addSearch(String keyword,int nbResult)
    {
        boolean isDebug = isDebug();
        if (isDebug || !isPianoInit)
            return;

        String pianoUserId = null;
        String pianoUserProfile = null;
        EditorSubscription editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        if(editorSubscription.isConnectedToEditor() && null != editorSubscription.getUserId()) {
            pianoUserId = editorSubscription.getUserId();
            pianoUserProfile = editorSubscription.getProfile();
            if(null == pianoUserProfile || pianoUserProfile.isEmpty())
                pianoUserProfile = "none";
        }
        PianoAnalyticsWrapper.setUser(pianoUserId,pianoUserProfile);
        // A search is recorded as a page display named "RECHERCHE", followed by the search event
        // carrying the keyword and result count.
        PianoAnalyticsWrapper.sendPageDisplayEvent("RECHERCHE",null,null);
        PianoAnalyticsWrapper.sendInternalSearchEvent(keyword,nbResult);
    }
}
