/*
 * Loads the signed-in user's favorite writers from the API a page at a time and exposes the merged
 * list through LiveData. fetchFavoriteWriters asks for the page after the one stored in
 * favoriteWritersPaginationResult. The completion handler prepends the writers already held to the
 * new page, stores that as the current result and posts its data. appendNextPageOfFavoriteWriters
 * is called on scroll, and it checks the fetching flag and the page numbers before fetching.
 * setContext must run first to create the ApiService and provide the Context for toasts and the
 * uid lookup.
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
import com.solvimex.cwdb.entity.me.FavoriteWriter;
import com.solvimex.cwdb.entity.me.FavoriteWriterSetWrapper;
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

public class FavoriteWritersListViewModel extends ViewModel {
    private Context context;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ApiService apiService;
    private MutableLiveData<List<FavoriteWriter>> favoriteWritersLiveData;
    /**
     * Holds every writer loaded so far, together with the latest page numbers; null makes the next
     * request ask for page 1.
     */
    private PaginationResult<FavoriteWriter> favoriteWritersPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;

    public FavoriteWritersListViewModel() {
        favoriteWritersLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        // All requests use this service, so this must be called before fetchFavoriteWriters.
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setFavoriteWritersPaginationResult(PaginationResult<FavoriteWriter> favoriteWritersPaginationResult) {
        // The fragment passes null on each view creation, which restarts paging at page 1 and
        // drops the writers loaded before from the next posted list.
        this.favoriteWritersPaginationResult = favoriteWritersPaginationResult;
    }

    public MutableLiveData<List<FavoriteWriter>> getFavoriteWritersLiveData() {
        return favoriteWritersLiveData;
    }

    public void fetchFavoriteWriters() {
        // A uid of 0 means no user is signed in, so nothing is requested and the LiveData value
        // stays as it was.
        if (TokenManager.getInstance(context).getUid() == 0) {
            return;
        }
        // Nothing is requested once the stored page is the last; for example, currentPage 2 with
        // lastPage 2 returns here.
        if (favoriteWritersPaginationResult != null && favoriteWritersPaginationResult.getCurrentPage() >= favoriteWritersPaginationResult.getLastPage()) {
            return;
        }
        Log.d("===>", "fetchFavoriteWriters");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // The page asked for is one past the stored page: page 1 with no result, and page 2 after
        // page 1.
        int currentPage = favoriteWritersPaginationResult != null ? favoriteWritersPaginationResult.getCurrentPage() : 0;
        fetching = true;
        // The call runs on the IO scheduler and its result is delivered on the main thread, which
        // lets the handler use setValue. Keeping the disposable lets onCleared cancel it.
        compositeDisposable.add(apiService.fetchFavoriteWriters(TokenManager.getInstance(context).getUid(), langCode, currentPage + 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseWrapper<FavoriteWriterSetWrapper>>() {
                        @Override
                        public void accept(ResponseWrapper<FavoriteWriterSetWrapper> responseWrapper) throws Exception {
                            fetchFavoriteWritersCompletionHandler(responseWrapper);
                        }
                    }, throwable -> {
                        // Clearing the flag lets a later scroll retry; the stored result is
                        // unchanged, so the retry asks for the same page.
                        fetching = false;
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                    }));
    }

    private void fetchFavoriteWritersCompletionHandler(ResponseWrapper<FavoriteWriterSetWrapper> responseWrapper) {
        // The flag is reset even when the code is not a success, so the list can still page on
        // later.
        fetching = false;
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<FavoriteWriter> result = responseWrapper.getData().getFavoriteWriters();
            if (favoriteWritersPaginationResult != null) {
                // The writers already held are inserted at index 0 of the new page's list; for
                // example, 20 held plus 12 new gives 32 in order, with the page numbers taken from
                // the new response.
                result.getData().addAll(0, favoriteWritersPaginationResult.getData());
            }
            favoriteWritersPaginationResult = result;

            favoriteWritersLiveData.setValue(result.getData());
        }
    }

    public void appendNextPageOfFavoriteWriters() {
        // Nothing loaded yet (not signed in or first page still pending), or the next page is still
        // pending
        if (favoriteWritersPaginationResult == null || fetching) {
            return;
        }
        if (favoriteWritersPaginationResult.getCurrentPage() < favoriteWritersPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchFavoriteWriters();
        } else {
            // The message is followed directly by the total from the last response.
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + favoriteWritersPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposes pending requests so that no result is handled after the ViewModel is cleared.
        compositeDisposable.clear();
    }
}
