package com.telsatia.nom;

/**
 * Implemented by activities so that postcard interactions in their
 * fragments can be communicated to the activity.
 */

public interface OnPostcardInteractionListener
{
    /**
     * Ids identify the postcard the action applies to.
     */
    public void onPostcardEmoteLove(int id);
    public void onPostcardClicked(int id, DetailsFragment detailsFragment);
}
