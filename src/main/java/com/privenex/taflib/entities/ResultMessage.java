package com.privenex.taflib.entities;

/** Outcome of one action. Nothing reads the outcomes back, so none of it is kept. */
public class ResultMessage {
    public ResultMessage(boolean state, String message, String moreInfo) {
    }
}
