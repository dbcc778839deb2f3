/*
 * Wraps the Piano Analytics and Piano Consents SDKs in static, Java-callable entry points. init
 * must run before the other methods, because each of them fetches an SDK singleton through
 * getInstance. Consent updates apply one flag to two purposes, setUser stores or clears the
 * current user, and each send method builds a property set and dispatches a single named event.
 */
package com.melvarex.wrapper

import android.content.Context
import io.piano.android.analytics.Configuration
import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.UserStorage
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName
import io.piano.android.analytics.model.User
import io.piano.android.consents.PianoConsents
import io.piano.android.consents.models.ConsentConfiguration
import io.piano.android.consents.models.ConsentMode
import io.piano.android.consents.models.Purpose

object PianoAnalyticsWrapper {


  @JvmStatic
  fun init(context: Context, collectDomain: String, siteId: Int) {
    PianoAnalytics.init(context, Configuration.Builder(collectDomain, siteId).build())

    PianoConsents.init(
      context,
      ConsentConfiguration(
        true
      )
    )
  }

  @JvmStatic
  fun updatePianoConsent(consentAnalyticsEnabled: Boolean) {
    val pianoConsent = PianoConsents.getInstance()
    // Both purposes follow the same flag, so opting in or out always changes them together.
    pianoConsent.set(
      Purpose.AUDIENCE_MEASUREMENT,
      if (consentAnalyticsEnabled) ConsentMode.OPT_IN else ConsentMode.OPT_OUT
    )
    pianoConsent.set(
      Purpose.CONTENT_PERSONALISATION,
      if (consentAnalyticsEnabled) ConsentMode.OPT_IN else ConsentMode.OPT_OUT
    )
  }

  @JvmStatic
  fun setUser(userId: String?, profiles: String?) {
    val storage: UserStorage = PianoAnalytics.getInstance().userStorage
    // A user is stored only when both values are present; for example, setUser("42", null) clears
    // the current user.
    if (userId != null && profiles != null) {
      storage.currentUser = User(userId, profiles, false)
    } else {
      storage.currentUser = null
    }
  }


  @JvmStatic
  fun sendPageDisplayEvent(name: String, chapter1: String?, chapter2: String?) {
    // PAGE is always included; each chapter is added only when it is non-null.
    val properties = mutableSetOf<Property>()
    properties.add(Property(PropertyName.PAGE, name))
    chapter1?.let {
      properties.add(
        Property(PropertyName.PAGE_CHAPTER1, chapter1)
      )
    }
    chapter2?.let { properties.add(Property(PropertyName.PAGE_CHAPTER2, chapter2)) }

    val event = Event.Builder("page.display", properties).build()
    PianoAnalytics.getInstance().sendEvents(event)
  }

  @JvmStatic
  fun sendInternalSearchEvent(keyword: String, nbResult: Int) {
    val properties = mutableSetOf<Property>()
    // These property names are built from strings rather than taken from the predefined
    // PropertyName constants.
    properties.add(Property(PropertyName("ise_keyword"), keyword))
    properties.add(Property(PropertyName("ise_page"), nbResult))

    val event = Event.Builder("internal_search_result.display", properties).build()
    PianoAnalytics.getInstance().sendEvents(event)
  }
}
