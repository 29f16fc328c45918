package com.MelbeRel.EnMesh;

/**
 * Interface for list selection
 */
public interface ListSelectionCallbacks {
    /**
     * get the selection mode for the list
     * @return an integer represents the mode
     */
    int getSelectionMode();

    /**
     * check if the list is selectable.
     * @return true if selectable
     */
    boolean isSelectable();
}
