/*
 * Keeps one of the user's reviews, sends edit and delete requests for it over ApiService and
 * reports results through three LiveData objects. setContext builds the service and a
 * non-cancelable progress dialog, and setMyReview supplies the review whose book and review ids
 * address both requests, so both must be called first. A successful edit merges the server's
 * Review into the held MyReview and republishes it before signalling the edit, and a successful
 * delete posts true. Network failures and the unexpected-error code show a toast instead.
 */
package com.solvimex.cwdb.ui.reviewop;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.empty.EmptyResult;
import com.solvimex.cwdb.entity.me.MyReview;
import com.solvimex.cwdb.entity.review.Review;
import com.solvimex.cwdb.entity.review.ReviewWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 服务器返回码定义：
 *
 * 1000: 正常结果。
 * 1001: 发生未预料的错误。
 */
public class ReviewEditViewModel extends ViewModel {
    private Context context;
    private MyReview myReview;
    private ApiService apiService;
    /**
     * Holds in-flight edit and delete requests so onCleared can dispose them when the view model
     * is destroyed.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MutableLiveData<MyReview> myReviewLiveData = new MutableLiveData<MyReview>();
    private MutableLiveData<Review> editReviewLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> deleteReviewLiveData = new MutableLiveData<>();
    private ProgressDialog progress;

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        this.progress = new ProgressDialog(context);
        this.progress.setMessage(context.getResources().getString(R.string.loading));
        this.progress.setCancelable(false);
    }

    public MyReview getMyReview() {
        return myReview;
    }

    public void setMyReview(MyReview myReview) {
        this.myReview = myReview;
        // setValue must run on the main thread; here it is reached from the fragment's onCreate.
        this.myReviewLiveData.setValue(myReview);
    }

    public MutableLiveData<MyReview> getMyReviewLiveData() {
        return myReviewLiveData;
    }

    public MutableLiveData<Review> getEditReviewLiveData() {
        return editReviewLiveData;
    }

    public void editReview(String title, String content, int rating) {
        progress.show();
        Log.d("===>", "editReviewOfBook");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

        // Runs on an IO thread and delivers on the main thread, where the dialog, the toast and
        // LiveData setValue are used.
        compositeDisposable.add(apiService.editReviewOfBook(myReview.getBid(), myReview.getRid(), language, title, content, rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wrapper -> editReviewCompletionHandler(wrapper), throwable -> {
                    // A thrown error closes the dialog first, since the user cannot dismiss it.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void editReviewCompletionHandler(ResponseWrapper<ReviewWrapper> wrapper) {
        progress.cancel();
        int code = wrapper.getCode();
        // Codes other than the two listed only close the dialog, with no toast and no LiveData
        // update.
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                Review review = wrapper.getData().getReview();
                // Updates the held MyReview in place, then republishes it so the form observer
                // refreshes before editReviewLiveData tells the fragment to close.
                myReview.edit(review);
                myReviewLiveData.setValue(myReview);
                editReviewLiveData.setValue(review);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Boolean> getDeleteReviewLiveData() {
        return deleteReviewLiveData;
    }

    public void deleteReview() {
        progress.show();
        Log.d("===>", "deleteReviewOfBook");

        // Deletion needs only the book and review ids; unlike the edit call, no language code is
        // sent.
        compositeDisposable.add(apiService.deleteReviewOfBook(myReview.getBid(), myReview.getRid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wrapper -> deleteReviewCompletionHandler(wrapper), throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void deleteReviewCompletionHandler(ResponseWrapper<EmptyResult> wrapper) {
        progress.cancel();
        int code = wrapper.getCode();
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                // The value is always true; observers react to the event, not to its content.
                deleteReviewLiveData.setValue(true);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        compositeDisposable.clear();
    }
}
