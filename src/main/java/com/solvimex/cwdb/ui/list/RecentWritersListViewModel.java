/*
 * Holds the accumulated list of recent writers and fetches further pages from the API. setContext
 * must be called before any fetch because it creates apiService, and
 * setRecentWritersPaginationResult must be called before appendNextPageOfRecentWriters, which
 * dereferences the stored page without a null check. An append requests page currentPage + 1 on an
 * IO thread, then on the main thread prepends the writers already shown to the new page's list and
 * publishes the merged list through LiveData. The fetching flag keeps requests from overlapping,
 * and onCleared drops pending subscriptions.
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

public class RecentWritersListViewModel extends ViewModel {
    /**
     * Used only for the toasts on append and on request failure.
     */
    private Context context;
    private ApiService apiService;
    /**
     * Gathers each request's subscription so onCleared can cancel them all at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * The newest page received: its page numbers decide the next request and its data is the whole
     * list shown so far.
     */
    private PaginationResult<Writer> recentWritersPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;
    private MutableLiveData<List<Writer>> recentWritersLiveData = new MutableLiveData<>();

    public void setContext(Context context){
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setRecentWritersPaginationResult(PaginationResult<Writer> recentWritersPaginationResult){
        this.recentWritersPaginationResult = recentWritersPaginationResult;
        // setValue requires the main thread; the fragment calls this from onCreate.
        recentWritersLiveData.setValue(recentWritersPaginationResult.getData());
    }

    public MutableLiveData<List<Writer>> getRecentWritersLiveData(){
        return recentWritersLiveData;
    }

    private void fetchRecentWriters(){

        Log.d("===>", "fetchRecentWriters");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Example: current page 4 gives a request for page 5; with no stored page the count starts
        // at 0 and page 1 is requested.
        int nextPage = 0;
        if(recentWritersPaginationResult != null){
            nextPage = recentWritersPaginationResult.getCurrentPage();
        }
        nextPage = nextPage + 1;

        fetching = true;
        // The call runs on an IO thread via subscribeOn and its result is handled on the main
        // thread via observeOn, so LiveData.setValue and Toast can be used there.
        compositeDisposable.add(apiService.fetchRecentWriters(language, nextPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterSetWrapper> responseWrapper) throws Exception {
                        fetchRecentWritersCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // Reset on failure as well, so scrolling to the bottom again can retry the
                    // same page.
                    fetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void fetchRecentWritersCompletionHandler(ResponseWrapper<WriterSetWrapper> responseWrapper){
        // Reset before checking the result code so a non-success response cannot block later
        // appends; on such a response the stored list and page stay unchanged.
        fetching = false;
        if(responseWrapper.getCode() == ResultCode.SUCCESS_CODE){
            PaginationResult<Writer> recentWritersPaginationResult = responseWrapper.getData().getWriters();
            if(this.recentWritersPaginationResult != null){
                // Inserts the writers already shown at the front of the new page's list in place,
                // e.g. 12 shown plus 12 received gives 24 in old-then-new order; storing this
                // result then advances currentPage for the next request.
                recentWritersPaginationResult.getData().addAll(0, this.recentWritersPaginationResult.getData());
            }
            this.recentWritersPaginationResult = recentWritersPaginationResult;
            recentWritersLiveData.setValue(recentWritersPaginationResult.getData());
        }
    }

    public void appendNextPageOfRecentWriters(){
        // The next page is still pending
        if (fetching) {
            return;
        }
        // Example: page 1 of 4 triggers a fetch of page 2; at 4 of 4 only the no-more-data toast
        // appears, with the total count appended to its text.
        if(recentWritersPaginationResult.getCurrentPage() < recentWritersPaginationResult.getLastPage()){
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data),Toast.LENGTH_SHORT).show();
            fetchRecentWriters();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load)+ recentWritersPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposes any request still pending so its handler cannot run after the view model is
        // gone.
        compositeDisposable.clear();
    }
}
