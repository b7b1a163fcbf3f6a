/*
 * Resolves a market action to an Intent that views a store URL. The entries under markets are read
 * as MarketObjects. generateIntent first picks the entry whose market_type matches the
 * application's target marketplace and falls back to the nom entry. It then parses the chosen
 * data.url into an Intent, and returns null when no URL is found or the URL does not parse.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telsatia.lib.app.YGApplication;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketActionObject extends ActionObject {
    public static final String MARKETS_KEY = "markets";
    public static final String ACTIVITY_KEY = "activity";

    public MarketActionObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public MarketActionObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public MarketArray getMarkets() {
        return new MarketArray(jsonObj.optJSONArray(MARKETS_KEY));
    }

    /**
     * Case-insensitive match on market_type that returns the first matching entry; a null type
     * returns null at once, and entries without market_type never match because
     * equalsIgnoreCase(null) is false.
     */
    public MarketObject getMarket(String type) {
        if (type == null) {
            return null;
        }
        
        MarketArray markets = new MarketArray(jsonObj.optJSONArray(MARKETS_KEY));
        if (markets != null) {
            int marketsCount = markets.length();

            MarketObject market = null;
            for (int i = 0; i< marketsCount; i++) {
                market = markets.get(i);
                if (market == null) continue;
                if (type.equalsIgnoreCase(market.getMarketType()))
                    return market;
            }
        }

        return null;
    }

    @Override
    public Intent generateIntent(Context context) {
        Intent intent = null;

        // The application context is cast to YGApplication, which supplies the market type to look
        // for; any other application class makes the cast throw.
        YGApplication app = (YGApplication)context.getApplicationContext();
        String marketType = app.getTargetMarketplace();
        

        String url = null;

        MarketArray markets = this.getMarkets();
        int marketsCount = markets.length();

        MarketObject market = null;
        // Every match overwrites url, so the last matching entry wins, unlike getMarket where the
        // first one does. Entries that are not objects are skipped.
        for (int i = 0; i< marketsCount; i++) {
            market = markets.get(i);
            if (market != null && marketType.equalsIgnoreCase(market.getMarketType()))
                url = market.getUrl();
        }

        // Fall back to the nom market when the target marketplace has no entry
        if (url == null) {
            marketType = MarketObject.MARKET_NOM;

            for (int i= 0; i< marketsCount; i++) {
                market = markets.get(i);
                if (market != null && marketType.equalsIgnoreCase(market.getMarketType()))
                    url = market.getUrl();
            }
        }

        if (url != null) {
            try {
                // parseUri turns the URL into an Intent, and clearing component and selector drops
                // any explicit target the URI named, so resolution goes by ACTION_VIEW and the
                // data. setSelector exists only from API 15, hence the version check, and setFlags
                // replaces any parsed flags with NEW_TASK alone.
                intent = Intent.parseUri(url, 0);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= 15) {
                    intent.setSelector(null);
                }
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {}
        }

        return intent;
    }
}
