// Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls.
// The banner: a plain view that takes its ad unit and a request.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
