// Stand-in for the ad service's request (com.google.ads.AdRequest): a plain value that
// AdView.loadAd takes. It reaches no ad server.
package com.google.ads;

public class AdRequest {
}
