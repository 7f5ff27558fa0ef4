package com.apple.atve.lifecycle;

import com.apple.atve.BuildConfig;

/**
 * The product flavors, by the ids that BuildConfig.PRODUCT_FLAVOR and Native.getCdmMode use.
 */
public class ProductFlavor {
    public static final int AMAZON = 0;
    public static final int ANDROID_TV = 2;

    public static boolean isAmazon() {
        return BuildConfig.PRODUCT_FLAVOR == AMAZON;
    }

    public static boolean isAndroidTv() {
        return BuildConfig.PRODUCT_FLAVOR == ANDROID_TV;
    }
}
