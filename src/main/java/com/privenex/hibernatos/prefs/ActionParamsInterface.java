/*
 * Lets an implementing class expose its ActionParamsDialog listener registry.
 */
package com.privenex.hibernatos.prefs;

public interface ActionParamsInterface {
    public ActionParamsDialog listeners();
}
