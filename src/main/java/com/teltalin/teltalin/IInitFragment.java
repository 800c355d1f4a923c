package com.teltalin.teltalin;

/**
 * An interface for updating the current fragment.
 */
public interface IInitFragment{
    /**
     * Called to reload the fragment's views with current data.
     */
    public void FillView();
}
