package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's AdRequest, which is not rebuilt here: a request that asks for nothing. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
