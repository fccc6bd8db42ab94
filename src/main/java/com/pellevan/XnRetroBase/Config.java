package com.pellevan.XnRetroBase;

import android.content.Context;
import android.net.Uri;

public class Config {
	public static boolean isPro = false;
	public static boolean viewIsPromoted = false;

	public static Uri marketLink(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}

	public static Uri marketLinkForPro(Context context) {
		return Uri.parse("market://details?id=com.pellevan.XnRetroPro");
	}

	// The maker's promo code is not part of this source. An entry is lower-cased before
	// it is compared, so it never starts with this upper-case value: every code is refused.
	public static String promoCode() {
		return "NO PROMO CODE";
	}
}
