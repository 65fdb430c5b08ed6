// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The chart's description. The app only switches it off and never gives it a text, so the charts
 * here draw none.
 */
public class Description extends ComponentBase {
}
