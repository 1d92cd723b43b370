/*
 * Stand-in for the outside overlay ad SDK (com.adsdk), which can't be had here: one ad that the
 * overlay popup of com.milelia.screenshot shows. The app only hands it on, so it has no members.
 */
package com.adsdk.model;

public class AdItem {
}
