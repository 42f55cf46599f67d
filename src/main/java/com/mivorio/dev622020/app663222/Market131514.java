/*
 * Opens the store page named by the Market131514_sublink resource. MarketLinks decides between the
 * Amazon, other-store or Google Play form, and openMarketLink gets a primary link plus a web
 * fallback.
 */
package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.widget.Toast;

public class Market131514 {

    public void runIntent(Context context){
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market131514_sublink);

        if (MarketLinks.isAmazonStore()) {
            String asin = MarketLinks.getAmazonAsin(sublink);
            if (asin.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            }
            else {
                // An empty ASIN means no Amazon link can be built, so the user gets a toast
                // instead.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isOtherStore()) {
            String uri = MarketLinks.getOtherStoreUri(context, sublink);
            // A null or empty URI silently does nothing, unlike the Amazon branch.
            if (uri != null && !uri.equals("")) {
                MarketLinks.openMarketLink(context, uri, uri);
            }
        } else {
            String primary = "market://" + sublink;
            // For example, "details?id=x" gets the store/apps/ path on the web fallback, while
            // "search?q=x" is appended straight under store/.
            String secondary = sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/"+ sublink;
            MarketLinks.openMarketLink(context, primary, secondary);
        }
    }
}
