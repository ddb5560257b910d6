/*
 * Loads the signed-in user's favorite books from the API one page at a time and publishes the
 * growing list through LiveData. fetchFavoriteBooks requests the page after the one held in
 * favoriteBooksPaginationResult. Its completion handler puts the items already held in front of
 * the new page's items, stores that result and posts the combined list.
 * appendNextPageOfFavoriteBooks is the entry point for scrolling, and it uses the fetching flag
 * and the stored page numbers to skip duplicate or needless requests. setContext must be called
 * first, because it builds the ApiService and supplies the Context used for toasts and the uid
 * lookup.
 */
package com.solvimex.cwdb.ui.list;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.me.FavoriteBook;
import com.solvimex.cwdb.entity.me.FavoriteBookSetWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class FavoriteBooksListViewModel extends ViewModel {
    private Context context;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ApiService apiService;
    private MutableLiveData<List<FavoriteBook>> favoriteBooksLiveData;
    /**
     * The last merged page result. Its data list holds every item loaded so far, and its page
     * numbers decide which page is requested next; null means nothing is loaded yet.
     */
    private PaginationResult<FavoriteBook> favoriteBooksPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;

    public FavoriteBooksListViewModel() {
        favoriteBooksLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        // Every fetch goes through this service, so setContext has to run before
        // fetchFavoriteBooks.
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setFavoriteBooksPaginationResult(PaginationResult<FavoriteBook> favoriteBooksPaginationResult) {
        // Passing null resets paging, so the next fetch asks for page 1 and the items loaded
        // before are dropped from the next posted list.
        this.favoriteBooksPaginationResult = favoriteBooksPaginationResult;
    }

    public MutableLiveData<List<FavoriteBook>> getFavoriteBooksLiveData() {
        return favoriteBooksLiveData;
    }

    public void fetchFavoriteBooks() {
        // A uid of 0 is taken as signed out, so no request is sent and the LiveData keeps whatever
        // value it had.
        if (TokenManager.getInstance(context).getUid() == 0) {
            return;
        }
        // Stops once the last page is held; for example, currentPage 3 with lastPage 3 sends
        // nothing.
        if (favoriteBooksPaginationResult != null && favoriteBooksPaginationResult.getCurrentPage() >= favoriteBooksPaginationResult.getLastPage()) {
            return;
        }
        Log.d("===>", "fetchFavoriteBooks");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // The requested page is currentPage + 1: page 1 when nothing is loaded, and page 3 after
        // page 2 has been merged.
        int currentPage = favoriteBooksPaginationResult != null ? favoriteBooksPaginationResult.getCurrentPage() : 0;
        fetching = true;
        // The request runs on the IO scheduler and its result arrives on the main thread, so the
        // handler can use setValue and touch fetching directly. The disposable is kept so that
        // onCleared can cancel it.
        compositeDisposable.add(apiService.fetchFavoriteBooks(TokenManager.getInstance(context).getUid(), langCode, currentPage + 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseWrapper<FavoriteBookSetWrapper>>() {
                        @Override
                        public void accept(ResponseWrapper<FavoriteBookSetWrapper> responseWrapper) throws Exception {
                            fetchFavoriteBooksCompletionHandler(responseWrapper);
                        }
                    }, throwable -> {
                        // The flag is cleared on failure so that a later scroll can retry; the
                        // stored result is unchanged, so the same page is asked for again.
                        fetching = false;
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                    }));
    }

    private void fetchFavoriteBooksCompletionHandler(ResponseWrapper<FavoriteBookSetWrapper> responseWrapper) {
        // The flag is cleared before the code check, so a non-success code does not block later
        // appends.
        fetching = false;
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<FavoriteBook> result = responseWrapper.getData().getFavoriteBooks();
            if (favoriteBooksPaginationResult != null) {
                // The held items go in front of the new page's items, so the stored result keeps
                // everything in order; for example, 20 held and 20 new gives 40 items, with page
                // numbers taken from the newest response. A non-success code leaves all state as
                // it was.
                result.getData().addAll(0, favoriteBooksPaginationResult.getData());
            }
            favoriteBooksPaginationResult = result;

            favoriteBooksLiveData.setValue(result.getData());
        }
    }

    public void appendNextPageOfFavoriteBooks() {
        // Nothing loaded yet (not signed in or first page still pending), or the next page is still
        // pending
        if (favoriteBooksPaginationResult == null || fetching) {
            return;
        }
        if (favoriteBooksPaginationResult.getCurrentPage() < favoriteBooksPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchFavoriteBooks();
        } else {
            // The total count from the last response is appended directly after the message text.
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + favoriteBooksPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Cancels any pending request so that no callback runs after the ViewModel is gone.
        compositeDisposable.clear();
    }
}
