package com.privenex.hibernatos.ad;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads.
 */
public class AdHelper {
}
