/*
 * Holds the featured writers list as pages, seeded with a page that was already loaded and
 * extended one page at a time from the API. setFeaturedWritersPaginationResult stores the seed and
 * posts its writers. appendNextPageOfFeaturedWriters, driven by scrolling, calls the private fetch
 * for the page after the stored one. The completion handler puts the held writers ahead of the new
 * page, then stores and posts the result. Unlike the favorites lists, requests need no user id.
 * The fetching flag is set before each request and cleared on both outcomes, so a second scroll
 * event cannot request the same page twice.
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
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterSetWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class FeaturedWritersListViewModel extends ViewModel {
    private Context context;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ApiService apiService;
    private MutableLiveData<List<Writer>> featuredWritersLiveData;
    private PaginationResult<Writer> featuredWritersPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;

    public FeaturedWritersListViewModel() {
        featuredWritersLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setFeaturedWritersPaginationResult(PaginationResult<Writer> featuredWritersPaginationResult) {
        this.featuredWritersPaginationResult = featuredWritersPaginationResult;
        // This posts the seeded writers at once, so an observer attached later still receives
        // them. setValue means this must be called on the main thread.
        featuredWritersLiveData.setValue(featuredWritersPaginationResult.getData());
    }

    public MutableLiveData<List<Writer>> getFeaturedWritersLiveData() {
        return featuredWritersLiveData;
    }

    /**
     * This is reached only from appendNextPageOfFeaturedWriters, after it has compared the stored
     * page numbers.
     */
    private void fetchFeaturedWriters() {
        Log.d("===>", "fetchFeaturedWriters");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // The next page is the stored page plus one, or page 1 if nothing is stored.
        int currentPage = featuredWritersPaginationResult != null ? featuredWritersPaginationResult.getCurrentPage() : 0;
        fetching = true;
        // Results come back on the main thread for the handler. The disposable is kept so that
        // onCleared can cancel the request.
        compositeDisposable.add(apiService.fetchFeaturedWriters(langCode, currentPage + 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseWrapper<WriterSetWrapper>>() {
                        @Override
                        public void accept(ResponseWrapper<WriterSetWrapper> responseWrapper) throws Exception {
                            fetchFeaturedWritersCompletionHandler(responseWrapper);
                        }
                    }, throwable -> {
                        // Clearing the flag allows a retry; the stored result is unchanged, so the
                        // same page is requested again.
                        fetching = false;
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                    }));
    }

    private void fetchFeaturedWritersCompletionHandler(ResponseWrapper<WriterSetWrapper> responseWrapper) {
        fetching = false;
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<Writer> result = responseWrapper.getData().getWriters();
            if (featuredWritersPaginationResult != null) {
                // The held writers are prepended to the new page; for example, 10 seeded plus 10
                // new gives 20, with the page numbers from the new response. A non-success code
                // leaves everything as it was.
                result.getData().addAll(0, featuredWritersPaginationResult.getData());
            }
            featuredWritersPaginationResult = result;

            featuredWritersLiveData.setValue(result.getData());
        }
    }

    public void appendNextPageOfFeaturedWriters() {
        // The next page is still pending
        if (fetching) {
            return;
        }
        // The stored result must already be set here; for example, currentPage 1 with lastPage 4
        // fetches page 2.
        if (featuredWritersPaginationResult.getCurrentPage() < featuredWritersPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchFeaturedWriters();
        } else {
            // The total from the last response is appended right after the message text.
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + featuredWritersPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Pending requests are disposed so that no callback outlives the ViewModel.
        compositeDisposable.clear();
    }
}
