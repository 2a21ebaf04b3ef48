/*
 * Stand-in for the maker's auto-promotion ad Application: no ads, only the SapoApplication start.
 */
package pt.sapo.mobile.android.sapokit.ads.promotions.application;

import pt.sapo.mobile.android.sapokit.sapoApplication.SapoApplication;

public class AutoPromotionAdsApplication extends SapoApplication {
}
