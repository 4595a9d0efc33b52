/*
 * Keeps the results of the latest text search as two child lists, one of postcard ids and one of
 * user ids, and lets UI code watch both through a single search key. Each search call sends the
 * text to the search API with a fixed count of 10. On success it loads the returned ids into one
 * list, empties the other, and notifies watchers of the search key before calling the optional
 * listener. The view model counts as loaded once either child list reports its first load. The
 * UI-thread listener class reposts the result callbacks onto the activity's UI thread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomSearchApi;
import com.telsatia.service.NomStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchViewModel extends LocalViewModel {
    private static final String SEARCH_KEY = "search";

    protected PostcardResultListViewModel postcardResults;
    protected UserResultListViewModel userResults;
    /**
     * Set by either child list's first-load callback; nothing in this class sets it back to false.
     */
    protected boolean loaded = false;

    public SearchViewModel() {
        postcardResults = new PostcardResultListViewModel();
        // Both lists register the same handler. Each list's first load sets loaded and calls
        // notifyFirstLoad, so the view model can report loaded before the other list has any data.
        postcardResults.onFirstLoad(this, new OnChangeListener() {
            @Override
            public void onChange() {
                loaded = true;
                notifyFirstLoad();
            }
        });

        userResults = new UserResultListViewModel();
        userResults.onFirstLoad(this, new OnChangeListener() {
            @Override
            public void onChange() {
                loaded = true;
                notifyFirstLoad();
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void onChange(Object group, OnChangeListener listener) {
        // Every search result, of either kind, fires SEARCH_KEY. The true passed last sits where
        // the signup view model passes its callOnSetup flag.
        onKeyChange(group, SEARCH_KEY, listener, true);
    }

    public class PostcardResultListViewModel extends SimpleListViewModel<PostcardViewModel> {
        PostcardResultListViewModel() {
            super(NomStore.postcards);
        }

        @Override
        protected PostcardViewModel createViewModel(int itemId) {
            return new PostcardViewModel(itemId);
        }
    }

    public PostcardResultListViewModel getPostcardResults() {
        // The creator returns the list built in the constructor, so no second list is built here.
        // Search updates go to that same field.
        return cacheObject("postcardResults", CacheUpdate.Keep, "postcards",
                           new CachedObjectCreator<PostcardResultListViewModel>() {
                               public PostcardResultListViewModel create() {
                                   return postcardResults;
                               }
                           });
    }

    public class UserResultListViewModel extends SimpleListViewModel<UserViewModel> {
        UserResultListViewModel() {
            super(NomStore.users);
        }

        @Override
        protected UserViewModel createViewModel(int itemId) {
            return new UserViewModel(itemId);
        }
    }

    public UserResultListViewModel getUserResults() {
        return cacheObject("userResults", CacheUpdate.Keep, "users",
                           new CachedObjectCreator<UserResultListViewModel>() {
                               public UserResultListViewModel create() {
                                   return userResults;
                               }
                           });
    }

    public interface OnSearchResultListener {
        void onSearchResult(SearchViewModel search);
        void onSearchFailed();
    }

    /**
     * Each result callback is wrapped in a Runnable and posted through runOnUiThread, so
     * subclasses handle it in onUiSearchResult or onUiSearchFailed on the UI thread instead of the
     * network callback's thread.
     */
    public abstract static class OnUiSearchResultListener extends OnUiListener implements OnSearchResultListener {
        protected OnUiSearchResultListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onSearchResult(final SearchViewModel search) {
            runOnUiThread(new Runnable() { public void run() {
                onUiSearchResult(search);
            }});
        }

        @Override
        public void onSearchFailed() {
            runOnUiThread(new Runnable() { public void run() {
                onUiSearchFailed();
            }});
        }

        abstract public void onUiSearchResult(SearchViewModel search);
        abstract public void onUiSearchFailed();
    }

    /**
     * The listener may be null. A response with success false and an error response both end in
     * onSearchFailed only, and both lists are left as they were.
     */
    public void searchPostcards(String text, final OnSearchResultListener listener) {
        NomSearchApi searchApi = new NomSearchApi();
        searchApi.searchPostcards(text, 10,
                                  new NomSearchApi.PostcardSearchResponse() {
                                      @Override
                                      public void onResponse(boolean success, JSONArray ids, JSONObject jsonObject) {
                                          if (success) {
                                              // The lists are updated before notifying so that
                                              // search-key handlers read the new ids. Clearing the
                                              // user list means only postcard results remain after
                                              // a postcard search.
                                              postcardResults.updateList(ids, "object_id");
                                              userResults.clear();
                                              notifyChangeHandlers(SEARCH_KEY);
                                              if (listener != null) listener.onSearchResult(SearchViewModel.this);
                                          } else {
                                              if (listener != null) listener.onSearchFailed();
                                          }
                                      }
                                  },
                                  new NomApi.NomErrorResponse() {
                                      @Override
                                      public void onErrorResponse(NomApiError error) {
                                          if (listener != null) listener.onSearchFailed();
                                      }
                                  });
    }

    /**
     * Mirrors searchPostcards with the roles swapped: user ids replace the user list and the
     * postcard list is emptied.
     */
    public void searchUsers(String text, final OnSearchResultListener listener) {
        NomSearchApi searchApi = new NomSearchApi();
        searchApi.searchUsers(text, 10,
                              new NomSearchApi.UserSearchResponse() {
                                  @Override
                                  public void onResponse(boolean success, JSONArray ids, JSONObject jsonObject) {
                                      if (success) {
                                          userResults.updateList(ids, "object_id");
                                          postcardResults.clear();
                                          notifyChangeHandlers(SEARCH_KEY);
                                          if (listener != null) listener.onSearchResult(SearchViewModel.this);
                                      } else {
                                          if (listener != null) listener.onSearchFailed();
                                      }
                                  }
                              },
                              new NomApi.NomErrorResponse() {
                                  @Override
                                  public void onErrorResponse(NomApiError error) {
                                      if (listener != null) listener.onSearchFailed();
                                  }
                              });
    }
}
