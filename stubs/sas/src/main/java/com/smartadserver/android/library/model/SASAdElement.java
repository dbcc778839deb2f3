/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which is neither in
 * the tree nor served. Only the members com.melvarex.controllers.SASInterstitialHelper calls.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
