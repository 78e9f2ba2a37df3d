package com.torrelix.compass.listeners;

/**
 * Single-method callback; the changed data arrives only as the response String.
 */
public interface OnDataChangeListner {
    public void onDataChange(String response);
}
