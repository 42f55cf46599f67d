/*
 * Opens the store page named by the Market131518_sublink resource. It picks the Amazon,
 * other-store or Google Play form via MarketLinks, then hands openMarketLink a primary link and a
 * web fallback.
 */
package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.widget.Toast;

public class Market131518 {

    public void runIntent(Context context){
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market131518_sublink);

        if (MarketLinks.isAmazonStore()) {
            String asin = MarketLinks.getAmazonAsin(sublink);
            if (asin.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            }
            else {
                // Without an ASIN nothing can open, so only a short toast is shown.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isOtherStore()) {
            String uri = MarketLinks.getOtherStoreUri(context, sublink);
            // No toast here: a null or empty URI just leaves the call without effect.
            if (uri != null && !uri.equals("")) {
                MarketLinks.openMarketLink(context, uri, uri);
            }
        } else {
            String primary = "market://" + sublink;
            // Only "details?" and "developer?" sublinks take the store/apps/ web path. Anything
            // else, e.g. "search?q=x", is appended directly after store/.
            String secondary = sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/"+ sublink;
            MarketLinks.openMarketLink(context, primary, secondary);
        }
    }
}
