/*
 * Sends a new review for one book to the server over ApiService and publishes the saved Review
 * through a LiveData for the fragment to observe. setContext builds the service and a
 * non-cancelable progress dialog, and setBook supplies the book whose id addresses the request, so
 * both must be called before addReview. Failures and the unexpected-error code show a toast
 * instead of publishing anything.
 */
package com.solvimex.cwdb.ui.reviewop;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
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
public class ReviewAddViewModel extends ViewModel {
    private Context context;
    private Book book;
    private ApiService apiService;
    /**
     * Holds the in-flight request so onCleared can dispose it when the view model is destroyed.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MutableLiveData<Review> addedReviewLiveData = new MutableLiveData<Review>();
    private ProgressDialog progress;

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        this.progress = new ProgressDialog(context);
        this.progress.setMessage(context.getResources().getString(R.string.loading));
        // Not cancelable, so the dialog stays until the result or error handler closes it.
        this.progress.setCancelable(false);
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public MutableLiveData<Review> getAddedReviewLiveData() {
        return addedReviewLiveData;
    }

    public void addReview(String title, String content, int rating) {
        progress.show();
        Log.d("===>", "addReviewOfBook");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

        // The call runs on an IO thread and its result is delivered on the main thread, where
        // setValue, the dialog and the toast are used.
        compositeDisposable.add(apiService.addReviewOfBook(book.getBid(), language, title, content, rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wrapper -> addReviewCompletionHandler(wrapper), throwable -> {
                    // A thrown error, such as a network failure, closes the dialog before the
                    // toast so the screen does not stay blocked.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void addReviewCompletionHandler(ResponseWrapper<ReviewWrapper> wrapper) {
        progress.cancel();
        int code = wrapper.getCode();
        // Only the two listed codes have a branch. Any other code just closes the dialog, with no
        // toast and no LiveData update.
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                Review review = wrapper.getData().getReview();
                addedReviewLiveData.setValue(review);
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
