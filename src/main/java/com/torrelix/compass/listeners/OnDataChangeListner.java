package com.torrelix.compass.listeners;

/**
 * Single-method callback; the changed data arrives only as the respnse String.
 */
public interface OnDataChangeListner {
    public void onDataChange(String respnse);
}
