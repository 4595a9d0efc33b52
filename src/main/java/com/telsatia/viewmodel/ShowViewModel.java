/*
 * Wraps one show record in the shows store. When built from an id that is not yet loaded, it
 * requests the show from the server with null callbacks, so nothing here reacts to the reply.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomShowApi;
import com.telsatia.service.NomStore;

import org.json.JSONObject;

public class ShowViewModel extends JSONViewModel implements NomViewModel.OnDemandLoader {

    static void loadShow(int showId) {
        NomShowApi showApi = new NomShowApi();
        showApi.show(showId, null, null);
    }

    ShowViewModel(int showId) {
        super(showId, NomStore.shows);
        if (!isLoaded()) loadFromServer();
    }

    ShowViewModel(JSONObject json) {
        super(json, NomStore.shows);
    }

    public void loadFromServer() {
        loadShow(getId());
    }
}
