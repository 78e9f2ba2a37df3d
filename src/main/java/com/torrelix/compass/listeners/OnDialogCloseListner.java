/*
 * Single-method callback with no arguments, so implementers learn only that the event happened.
 */
package com.torrelix.compass.listeners;

public interface OnDialogCloseListner {
    public void onDialogClose();
}
