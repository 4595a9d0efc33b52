/*
 * Declares a single back-press callback that answers with a boolean.
 */
package com.telsatia.nom;

public interface OnBackPressedListener
{
    public boolean onBackPressed();
}
