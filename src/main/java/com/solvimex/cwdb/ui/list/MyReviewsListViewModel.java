/*
 * Loads the reviews of the user whose uid TokenManager holds, one page at a time, and publishes
 * the accumulated list through LiveData. setContext builds the API service. The fragment resets
 * paging with setMyReviewsPaginationResult(null) and then calls fetchMyReviews, which requests
 * page 1. fetchMyReviews returns early when the uid is 0 or the last page has already loaded;
 * otherwise it requests the next page on an IO thread. The main-thread completion handler prepends
 * earlier reviews and stores the result, while appendNextPageOfMyReviews adds the pending-request
 * check and a toast.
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
import com.solvimex.cwdb.entity.me.MyReview;
import com.solvimex.cwdb.entity.me.MyReviewSetWrapper;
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

public class MyReviewsListViewModel extends ViewModel {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Context context;
    private ApiService apiService;

    /**
     * Holds the latest page's metadata together with every review loaded so far. A null value
     * makes fetchMyReviews request page 1.
     */
    private PaginationResult<MyReview> myReviewsPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;
    private MutableLiveData<List<MyReview>> myReviewsLiveData = new MutableLiveData<>();


    public MyReviewsListViewModel(){
    }

    public void setContext(Context context){
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    /**
     * Passing null resets paging. The LiveData is not touched, so it keeps the old list until a
     * new page is published.
     */
    public void setMyReviewsPaginationResult(PaginationResult<MyReview> myReviewsPaginationResult){
        this.myReviewsPaginationResult = myReviewsPaginationResult;
    }

    public MutableLiveData<List<MyReview>> getMyReviewsLiveData() {
        return myReviewsLiveData;
    }

    public void fetchMyReviews() {
        int uid = TokenManager.getInstance(context).getUid();
        // A uid of 0 stops here before any request, leaving fetching false and the state
        // unchanged.
        if(uid == 0){
            return;
        }
        // This guard also covers direct calls from the fragment. With current page 4 and last page
        // 4 it returns without a request, and with null state it falls through and requests page
        // 1.
        if(myReviewsPaginationResult != null && myReviewsPaginationResult.getCurrentPage() >= myReviewsPaginationResult.getLastPage()) {
            return;
        }

        Log.d("===>", "fetchMyReviews");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Pages are numbered from 1, so current page 0 requests page 1 and current page 2 requests
        // page 3.
        int currentPage = 0;
        if(myReviewsPaginationResult != null) {
            currentPage = myReviewsPaginationResult.getCurrentPage();
        }

        // Setting the flag before subscribing makes appendNextPageOfMyReviews ignore scroll-end
        // events until this request finishes.
        fetching = true;
        compositeDisposable.add(apiService.fetchMyReviews(TokenManager.getInstance(context).getUid(), language, currentPage + 1)

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<MyReviewSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<MyReviewSetWrapper> responseWrapper) throws Exception {
                        fetchMyReviewsCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // On failure only the flag is cleared, so the next scroll-end retries the same
                    // page.
                    fetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchMyReviewsCompletionHandler(ResponseWrapper<MyReviewSetWrapper> responseWrapper){
        fetching = false;
        // A non-success code leaves the state unchanged apart from the cleared flag, so the same
        // page number is requested next time.
        if(responseWrapper.getCode() == ResultCode.SUCCESS_CODE){
            PaginationResult<MyReview> result = responseWrapper.getData().getMyReviews();
            if(myReviewsPaginationResult != null) {
                // Earlier reviews are prepended to the new page's own list in place. For example,
                // 10 reviews on page 1 and 10 on page 2 give 20 stored under page 2's metadata.
                result.getData().addAll(0, myReviewsPaginationResult.getData());
            }
            myReviewsPaginationResult = result;
            myReviewsLiveData.setValue(result.getData());

        }
    }

    public void appendNextPageOfMyReviews(){
        // Nothing loaded yet (first page still pending, or after a reset), or the next page is
        // still pending
        if (myReviewsPaginationResult == null || fetching) {
            return;
        }
        // When more pages remain the loading toast is shown first, and fetchMyReviews then repeats
        // its own last-page check before making the request.
        if(myReviewsPaginationResult.getCurrentPage() < myReviewsPaginationResult.getLastPage()){
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchMyReviews();
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + myReviewsPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposing the pending request here stops its handler from touching the LiveData after
        // the fragment is gone.
        compositeDisposable.clear();
    }
}
