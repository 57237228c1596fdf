/*
 * Contract for supplying the app's AdHelper and Upgrader.
 */
package com.privenex.hibernatos.logic;

import com.privenex.hibernatos.ad.AdHelper;
import com.privenex.hibernatos.pro.Upgrader;

public interface AppController {
    AdHelper adHelper();
    Upgrader upgrader();

}
