package com.privenex.hibernatos.utils;

public class UpdateUtil {


    static public void runUpdates(int versionFrom, int versionTo) {
    }
}
