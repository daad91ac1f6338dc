// Stand-in for Audience Network's Ad (the served SDK lacks buildLoadAdConfig): the ad a listener
// is told about.
package com.facebook.ads;

public interface Ad {
}
