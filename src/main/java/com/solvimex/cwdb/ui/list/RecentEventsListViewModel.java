/*
 * Holds the accumulated list of recent events and fetches further pages from the API. setContext
 * must run first because it builds apiService, and setRecentEventsPaginationResult must run before
 * appendNextPageOfRecentEvents, which reads the current page without a null check. Each append
 * requests page currentPage + 1 on an IO thread, then on the main thread puts the items already
 * shown in front of the new page's items and publishes that merged list through LiveData. The
 * fetching flag blocks a second request while one is pending, and onCleared drops pending
 * subscriptions.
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
import com.solvimex.cwdb.entity.event.Event;
import com.solvimex.cwdb.entity.event.EventSetWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class RecentEventsListViewModel extends ViewModel {
    /**
     * Kept for the toasts shown on append and on request errors.
     */
    private Context context;
    private ApiService apiService;
    /**
     * Collects each request's subscription so onCleared can cancel them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * The latest page received: its current and last page numbers drive the next request and its
     * data is the whole list shown so far.
     */
    private PaginationResult<Event> recentEventsPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;
    private MutableLiveData<List<Event>> recentEventsLiveData = new MutableLiveData<>();

    public void setContext(Context context){
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setRecentEventsPaginationResult(PaginationResult<Event> recentEventsPaginationResult){
        this.recentEventsPaginationResult = recentEventsPaginationResult;
        // setValue must be called on the main thread; it is reached from the fragment's onCreate.
        recentEventsLiveData.setValue(recentEventsPaginationResult.getData());
    }

    public MutableLiveData<List<Event>> getRecentEventsLiveData(){
        return recentEventsLiveData;
    }

    private void fetchRecentEvents(){

        Log.d("===>", "fetchRecentEvents");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Example: current page 2 gives a request for page 3; with no page yet it starts from 0
        // and asks for page 1.
        int nextPage = 0;
        if(recentEventsPaginationResult != null){
            nextPage = recentEventsPaginationResult.getCurrentPage();
        }
        nextPage = nextPage + 1;

        fetching = true;
        // subscribeOn runs the call on an IO thread and observeOn brings the result back to the
        // main thread, where LiveData.setValue and Toast are allowed.
        compositeDisposable.add(apiService.fetchRecentEvents(language, nextPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<EventSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<EventSetWrapper> responseWrapper) throws Exception {
                        fetchRecentEventsCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // Cleared on error too, so a later scroll to the bottom can try again.
                    fetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void fetchRecentEventsCompletionHandler(ResponseWrapper<EventSetWrapper> responseWrapper){
        // Cleared before the result code is checked so a non-success response does not block
        // further appends; in that case the list and page state stay as they were.
        fetching = false;
        if(responseWrapper.getCode() == ResultCode.SUCCESS_CODE){
            PaginationResult<Event> recentEventsPaginationResult = responseWrapper.getData().getEvents();
            if(this.recentEventsPaginationResult != null){
                // Prepends the old items in place to the new page's list, e.g. 20 shown plus 20
                // received gives 40 in old-then-new order; replacing the stored result then moves
                // currentPage forward for the next request.
                recentEventsPaginationResult.getData().addAll(0, this.recentEventsPaginationResult.getData());
            }
            this.recentEventsPaginationResult = recentEventsPaginationResult;
            recentEventsLiveData.setValue(recentEventsPaginationResult.getData());
        }
    }

    public void appendNextPageOfRecentEvents(){
        // The next page is still pending
        if (fetching) {
            return;
        }
        // Example: current page 2 of last page 3 fetches page 3; at 3 of 3 the user only gets the
        // no-more-data toast with the total count appended.
        if(recentEventsPaginationResult.getCurrentPage() < recentEventsPaginationResult.getLastPage()){
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data),Toast.LENGTH_SHORT).show();
            fetchRecentEvents();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load)+ recentEventsPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposes any pending request so its handler never runs after the view model is cleared.
        compositeDisposable.clear();
    }
}
