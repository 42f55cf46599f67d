package com.mivorio.dev622020.app663222;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Store links. The store the app ships for is the application's manifest meta-data
 * "market_store": "google" (also when missing), "amazon" or "other".
 */
public class MarketLinks {

    public static boolean isAmazonStore() {
        // The match is case-sensitive: only "amazon" exactly selects this store.
        return "amazon".equals(getStore());
    }

    public static boolean isOtherStore() {
        return "other".equals(getStore());
    }

    /** The "asin" query parameter of the sublink, "" when there is none. */
    public static String getAmazonAsin(String sublink) {
        // Read from the market link the sublink makes, e.g. market://details?id=x&asin=B00ABC
        String asin = Uri.parse("market://" + sublink).getQueryParameter("asin");
        // A missing parameter gives "" instead of null.
        return asin != null ? asin : "";
    }

    /** The other store's address for the sublink: meta-data "other_store_uri_prefix" + sublink. */
    public static String getOtherStoreUri(Context context, String sublink) {
        String prefix = getMetaData(context, "other_store_uri_prefix");
        // Without the meta-data the result is "", not the bare sublink.
        return prefix != null ? prefix + sublink : "";
    }

    /** Opens the primary link, or the fallback (the web address) when nothing handles it. */
    public static void openMarketLink(Context context, String primary, String fallback) {
        try {
            open(context, primary);
        } catch (ActivityNotFoundException e) {
            // The fallback is not caught, so if nothing handles it either,
            // ActivityNotFoundException reaches the caller.
            open(context, fallback);
        }
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a non-activity context, such as the application, start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String getStore() {
        // Read through the application context, so callers need not pass one.
        String store = getMetaData(MivorioApplication.getAppContext(), "market_store");
        return store != null ? store : "google";
    }

    private static String getMetaData(Context context, String name) {
        Bundle metaData = AppSetup.getMetaData(context);
        return metaData != null ? metaData.getString(name) : null;
    }
}
