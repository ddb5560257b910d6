/*
 * Holds the signed-in user's data for the "me" screen: the user record, the first page of favorite
 * writers, favorite books and the user's own reviews, the writer profile linked to the account,
 * and that writer's owned books. Each fetch reads an id from TokenManager and sends no request
 * when that id is 0. Otherwise it runs the ApiService call on the io scheduler and hands the
 * reply, on the main thread, to a completion handler. The handler stores the data in a field and
 * pushes it to the matching LiveData only when the code equals ResultCode.SUCCESS_CODE. setContext
 * must run before any fetch, and onCleared disposes every subscription through one
 * CompositeDisposable.
 */
package com.solvimex.cwdb.ui.nav;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.book.BookSetWrapper;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.me.FavoriteBook;
import com.solvimex.cwdb.entity.me.FavoriteBookSetWrapper;
import com.solvimex.cwdb.entity.me.FavoriteWriter;
import com.solvimex.cwdb.entity.me.FavoriteWriterSetWrapper;
import com.solvimex.cwdb.entity.me.MyReview;
import com.solvimex.cwdb.entity.me.MyReviewSetWrapper;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class NavMeViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    /**
     * Collects the subscription of every request so that onCleared can dispose all of them at
     * once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private User user;
    private MutableLiveData<User> userLiveData = new MutableLiveData<>();

    private List<FavoriteWriter> firstPageOfFavoriteWriters;
    private MutableLiveData<List<FavoriteWriter>> firstPageOfFavoriteWritersLiveData = new MutableLiveData<>();

    private List<FavoriteBook> firstPageOfFavoriteBooks;
    private MutableLiveData<List<FavoriteBook>> firstPageOfFavoriteBooksLiveData = new MutableLiveData<>();

    private List<MyReview> firstPageOfMyReviews;
    private MutableLiveData<List<MyReview>> firstPageOfMyReviewsLiveData = new MutableLiveData<>();

    private Writer myWriter;
    private MutableLiveData<Writer> myWriterLiveData = new MutableLiveData<>();

    /**
     * Unlike the other lists, the whole pagination result is kept here, so that the next reply can
     * be joined after the books already held.
     */
    private PaginationResult<Book> myBooksPaginationResult;
    private MutableLiveData<List<Book>> myBooksLiveData = new MutableLiveData<>();

    /* ****** Initialization ****** */
    public void setContext(Context context) {
        this.context = context;
        // The fetch methods use both the context and apiService, so this must be called before any
        // of them.
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    /* ****** User Management ****** */
    public User getUser() { return user; }

    /**
     * Pushing null lets observers see the user cleared. The favorites, reviews, writer and books
     * fields are left as they are.
     */
    public void emptyUser() {
        this.user = null;
        userLiveData.setValue(this.user);
    }

    public MutableLiveData<User> getUserLiveData() { return userLiveData; }

    public void fetchUser() {
        // A uid of 0 means no user id is stored. No request is sent, and the LiveData keeps its
        // last value.
        int uid = TokenManager.getInstance(context).getUid();
        if (uid == 0) { return; }
        Log.d("===>", "fetchUser");
        compositeDisposable.add(apiService.fetchUser(TokenManager.getInstance(context).getUid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchUserCompletionHandler, throwable -> {
                    // A network error, or an exception thrown in the completion handler, ends here
                    // with a long toast, and no field changes.
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Any code other than SUCCESS_CODE leaves the user and its LiveData unchanged and shows no
     * message.
     */
    private void fetchUserCompletionHandler(ResponseWrapper<UserWrapper> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            this.user = responseWrapper.getData().getUser();
            userLiveData.setValue(this.user);
        }
    }

    /* ****** My Favorite Writers Management ****** */
    public List<FavoriteWriter> getFirstPageOfFavoriteWriters() { return firstPageOfFavoriteWriters; }

    public MutableLiveData<List<FavoriteWriter>> getFirstPageOfFavoriteWritersLiveData() { return firstPageOfFavoriteWritersLiveData; }

    public void fetchFirstPageOfFavoriteWriters() {
        int uid = TokenManager.getInstance(context).getUid();
        if (uid == 0) { return; }
        Log.d("===>", "fetchFavoriteWriters");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Page 1 is hard-coded, so only the first page of favorites is ever loaded here. The
        // language code is the one LanguageManager gives for API calls.
        compositeDisposable.add(apiService.fetchFavoriteWriters(TokenManager.getInstance(context).getUid(), langCode, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchFirstPageOfFavoriteWritersCompletionHandler, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchFirstPageOfFavoriteWritersCompletionHandler(ResponseWrapper<FavoriteWriterSetWrapper> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            // The new list replaces the stored one entirely, with no merging of earlier results.
            firstPageOfFavoriteWriters = responseWrapper.getData().getFavoriteWriters().getData();
            firstPageOfFavoriteWritersLiveData.setValue(firstPageOfFavoriteWriters);
        }
    }

    /* ****** My Favorite Books Management ****** */
    public List<FavoriteBook> getFirstPageOfFavoriteBooks() { return firstPageOfFavoriteBooks; }

    public MutableLiveData<List<FavoriteBook>> getFirstPageOfFavoriteBooksLiveData() { return firstPageOfFavoriteBooksLiveData; }

    public void fetchFirstPageOfFavoriteBooks() {
        int uid = TokenManager.getInstance(context).getUid();
        if (uid == 0) { return; }
        Log.d("===>", "fetchFavoriteBooks");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // The same pattern as the favorite writers: the uid is checked first, then page 1 is
        // requested in the app's API language.
        compositeDisposable.add(apiService.fetchFavoriteBooks(TokenManager.getInstance(context).getUid(), langCode, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchFirstPageOfFavoriteBooksCompletionHandler, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchFirstPageOfFavoriteBooksCompletionHandler(ResponseWrapper<FavoriteBookSetWrapper> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            // The list of the reply replaces the stored list outright.
            firstPageOfFavoriteBooks = responseWrapper.getData().getFavoriteBooks().getData();
            firstPageOfFavoriteBooksLiveData.setValue(firstPageOfFavoriteBooks);
        }
    }

    /* ****** My Review List Management ****** */
    public List<MyReview> getFirstPageOfMyReviews() { return firstPageOfMyReviews; }

    public MutableLiveData<List<MyReview>> getFirstPageOfMyReviewsLiveData() { return firstPageOfMyReviewsLiveData; }

    public void fetchFirstPageOfMyReviews() {
        int uid = TokenManager.getInstance(context).getUid();
        if (uid == 0) { return; }
        Log.d("===>", "fetchMyReviews");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Reviews follow the same first-page-only request, keyed by the user id.
        compositeDisposable.add(apiService.fetchMyReviews(TokenManager.getInstance(context).getUid(), langCode, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchFirstPageOfMyReviewsCompletionHandler, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchFirstPageOfMyReviewsCompletionHandler(ResponseWrapper<MyReviewSetWrapper> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            firstPageOfMyReviews = responseWrapper.getData().getMyReviews().getData();
            firstPageOfMyReviewsLiveData.setValue(firstPageOfMyReviews);
        }
    }

    /* ****** My Writer Profile Management ****** */
    public Writer getMyWriter() { return myWriter; }

    public MutableLiveData<Writer> getMyWriterLiveData() { return myWriterLiveData; }

    public void fetchMyWriter() {
        // The writer id is separate from the user id. A value of 0 sends no request, so the writer
        // profile and books stay empty.
        int wid = TokenManager.getInstance(context).getWid();
        if (wid == 0) { return; }
        Log.d("===>", "fetchMyWriter");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        compositeDisposable.add(apiService.fetchWriter(wid, langCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchMyWriterCompletionHandler, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchMyWriterCompletionHandler(ResponseWrapper<WriterWrapper> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            // The profile replaces any earlier one. On a failed code, myWriter keeps its previous
            // value.
            myWriter = responseWrapper.getData().getWriter();
            myWriterLiveData.setValue(myWriter);
        }
    }

    /* ****** My Own Books Management ****** */
    public void emptyMyBooks() {
        // Resets the stored result, so that the next reply is shown on its own rather than after
        // the books already held.
        myBooksPaginationResult = null;
        myBooksLiveData.setValue(null);
    }

    public MutableLiveData<List<Book>> getMyBooksLiveData() { return myBooksLiveData; }

    public void fetchMyBooks() {
        int wid = TokenManager.getInstance(context).getWid();
        if (wid == 0) { return; }
        Log.d("===>", "fetchMyBooks");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Always asks for page 1, because this class has no next-page logic for owned books.
        compositeDisposable.add(apiService.fetchOwnedBooksOfWriter(wid, langCode, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchMyBooksCompletionHandler, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchMyBooksCompletionHandler(ResponseWrapper<BookSetWrapper> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<Book> paginationResult = responseWrapper.getData().getBooks();
            // The reply's own list is changed in place. If 10 books are held and 10 arrive, the
            // list becomes 20, with the old ones first. The new result, with its page numbers,
            // then replaces the stored one.
            if (myBooksPaginationResult != null) {
                paginationResult.getData().addAll(0, myBooksPaginationResult.getData());
            }
            myBooksPaginationResult = paginationResult;
            myBooksLiveData.setValue(myBooksPaginationResult.getData());
        }
    }

    @Override
    protected void onCleared() {
        // Disposing the pending requests keeps any completion handler from running after the
        // ViewModel is gone.
        compositeDisposable.clear();
    }
}
