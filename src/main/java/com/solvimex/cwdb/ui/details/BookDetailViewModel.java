/*
 * Holds the state behind a book detail screen. It manages three lists that each load page by page
 * (authors, reviews and similar books) and the book's favorite status, and publishes each through
 * its own LiveData. setContext and setBook must be called before any fetch, because every request
 * uses the ApiService built in setContext and the book's id. For each list it keeps the last
 * PaginationResult it received. The next request asks for that result's current page plus one, and
 * the completion handler puts the items already held in front of the new page, so the LiveData
 * always carries the whole list loaded so far. Requests run on the io scheduler, results and
 * errors are handled on the main thread, and all subscriptions are held in one CompositeDisposable
 * that is cleared in onCleared.
 */
package com.solvimex.cwdb.ui.details;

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
import com.solvimex.cwdb.entity.favorite.IsFavorite;
import com.solvimex.cwdb.entity.review.Review;
import com.solvimex.cwdb.entity.review.ReviewSetWrapper;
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

import java.util.Collections;
import java.util.List;

public class BookDetailViewModel extends ViewModel {

    /**
     * Set by setBook. Its getBid() is the id sent with every request, so it must be set before any
     * fetch.
     */
    private Book book;

    private Context context;

    /**
     * Built in setContext from RetrofitClient and null until then.
     */
    private ApiService apiService;

    /**
     * Collects every subscription made by the fetch methods so onCleared can dispose them
     * together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The newest page result, whose data list already holds all earlier pages. While it is null
     * the next fetch asks for page 1.
     */
    private PaginationResult<Writer> authorsPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetchingAuthors;
    /**
     * Receives the full accumulated author list after each successful page.
     */
    private MutableLiveData<List<Writer>> authorsLiveData = new MutableLiveData<>();

    private PaginationResult<Review> reviewsPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetchingReviews;
    private MutableLiveData<List<Review>> reviewsLiveData = new MutableLiveData<>();

    private PaginationResult<Book> similarBooksPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetchingSimilarBooks;
    private MutableLiveData<List<Book>> similarBooksLiveData = new MutableLiveData<>();

    /**
     * Set by fetchIsFavorite to the flag the server reports.
     */
    private MutableLiveData<Boolean> isFavoriteLiveData = new MutableLiveData<>();

    /**
     * Result of the latest favorite request: null while it is pending, the server's flag on
     * success, and false on a network error.
     */
    private MutableLiveData<Boolean> doFavoriteLiveData = new MutableLiveData<>();

    /**
     * Result of the latest unfavorite request: null while it is pending, the server's flag on
     * success, and true on a network error.
     */
    private MutableLiveData<Boolean> undoFavoriteLiveData = new MutableLiveData<>();

    /**
     * Keeps the context for toasts and string lookups, and builds the ApiService. It must run
     * before any fetch or append method.
     */
    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Starts the three first-page requests at once; they complete independently. Favorite status
     * is not part of this and needs a separate fetchIsFavorite call.
     */
    public void fetchInitialData() {
        fetchAuthors();
        fetchReviews();
        fetchSimilarBooks();
    }

    /**
     * fetchAuthors
     */

    public MutableLiveData<List<Writer>> getAuthorsLiveData() {
        return authorsLiveData;
    }

    /**
     * Requests the page after the last one stored. With nothing stored that is page 1; after page
     * 2 has loaded it is page 3. The flag is set before subscribing, so appendNextPageOfAuthors
     * ignores calls until the response or error arrives.
     */
    public void fetchAuthors() {
        Log.d("===>", "fetchAuthors");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int lastPageLoadedByData = authorsPaginationResult != null ? authorsPaginationResult.getCurrentPage() : 0;
        fetchingAuthors = true;
        compositeDisposable.add(apiService.fetchWritersOfBook(book.getBid(), language, lastPageLoadedByData + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterSetWrapper> writerSetWrapperResponseWrapper) throws Exception {
                        fetchAuthorsCompletionHandler(writerSetWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // The flag is cleared on failure too; otherwise no later append could ever
                    // start. The stored result is unchanged, so a retry asks for the same page.
                    fetchingAuthors = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    /**
     * Clears the pending flag first, so a non-success code also allows paging again while leaving
     * the stored list and the LiveData untouched. On success the held items go in front of the new
     * page, for example 20 held plus 20 received gives 40. The new result is then stored, and its
     * current and last page numbers decide the next append.
     */
    private void fetchAuthorsCompletionHandler(ResponseWrapper<WriterSetWrapper> responseWrapper) {
        fetchingAuthors = false;
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<Writer> paginationResult = responseWrapper.getData().getWriters();
            if (authorsPaginationResult != null) {
                List<Writer> writers = paginationResult.getData();
                List<Writer> existedWriters = authorsPaginationResult.getData();
                // Inserting at index 0 keeps older pages ahead of the new one. The merged list
                // lives inside the new result, which is the one stored next.
                writers.addAll(0, existedWriters);
            }
            authorsPaginationResult = paginationResult;
            authorsLiveData.setValue(paginationResult.getData());
        }
    }

    /**
     * While the stored current page is below the last page, this shows a loading toast and fetches
     * the next page. Otherwise it shows the end-of-data text followed by the total count. It reads
     * the stored result directly, so a first page must already be stored.
     */
    public void appendNextPageOfAuthors() {
        // The next page is still pending
        if (fetchingAuthors) {
            return;
        }
        if (authorsPaginationResult.getCurrentPage() < authorsPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchAuthors();
        } else {
            // The total is appended directly after the resource text, with nothing in between.
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + authorsPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fetchReviews
     */

    public MutableLiveData<List<Review>> getReviewsLiveData() {
        return reviewsLiveData;
    }

    /**
     * Pages exactly as fetchAuthors does, using the reviews result and flag.
     */
    public void fetchReviews() {
        Log.d("===>", "fetchReviews");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int lastPageLoadedByData = reviewsPaginationResult != null ? reviewsPaginationResult.getCurrentPage() : 0;
        fetchingReviews = true;
        compositeDisposable.add(apiService.fetchReviewsOfBook(book.getBid(), language, lastPageLoadedByData + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<ReviewSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<ReviewSetWrapper> reviewSetWrapperResponseWrapper) throws Exception {
                        fetchReviewsCompletionHandler(reviewSetWrapperResponseWrapper);
                    }
                }, throwable -> {
                    fetchingReviews = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    /**
     * Clearing the stored result makes fetchReviews ask for page 1 and makes the handler publish
     * only that page, so the list reloads from the start. Until that page arrives,
     * appendNextPageOfReviews returns early.
     */
    public void fetchReviewsFromScratch() {
        Log.d("===>", "fetchReviewsFromScratch");
        reviewsPaginationResult = null;
        fetchReviews();
    }

    /**
     * Same merge as the authors handler: on a success code the held reviews go in front of the new
     * page, and the merged result becomes the stored one.
     */
    private void fetchReviewsCompletionHandler(ResponseWrapper<ReviewSetWrapper> responseWrapper) {
        fetchingReviews = false;
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<Review> paginationResult = responseWrapper.getData().getReviews();
            if (reviewsPaginationResult != null) {
                List<Review> reviews = paginationResult.getData();
                List<Review> existedReviews = reviewsPaginationResult.getData();
                reviews.addAll(0, existedReviews);
            }
            reviewsPaginationResult = paginationResult;
            reviewsLiveData.setValue(paginationResult.getData());
        }
    }

    public void appendNextPageOfReviews() {
        // Nothing loaded yet (first page still loading or failed, or reloading from scratch), or
        // the next page is still pending
        if (reviewsPaginationResult == null || fetchingReviews) {
            return;
        }
        if (reviewsPaginationResult.getCurrentPage() < reviewsPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchReviews();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + reviewsPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fetchSimilarBooks
     */

    public MutableLiveData<List<Book>> getSimilarBooksLiveData() {
        return similarBooksLiveData;
    }

    /**
     * Pages exactly as fetchAuthors does, using the similar-books result and flag.
     */
    public void fetchSimilarBooks() {
        Log.d("===>", "fetchSimilarBooks");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int lastPageLoadedByData = similarBooksPaginationResult != null ? similarBooksPaginationResult.getCurrentPage() : 0;
        fetchingSimilarBooks = true;
        compositeDisposable.add(apiService.fetchSimilarBooksOfBook(book.getBid(), language, lastPageLoadedByData + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<BookSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<BookSetWrapper> bookSetWrapperResponseWrapper) throws Exception {
                        fetchSimilarBooksCompletionHandler(bookSetWrapperResponseWrapper);
                    }
                }, throwable -> {
                    fetchingSimilarBooks = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void fetchSimilarBooksCompletionHandler(ResponseWrapper<BookSetWrapper> responseWrapper) {
        fetchingSimilarBooks = false;
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<Book> paginationResult = responseWrapper.getData().getBooks();
            // Only the newly received page is shuffled, before the held books are put in front of
            // it. Pages already shown keep their order, and only the order within each new page is
            // random.
            Collections.shuffle(paginationResult.getData());
            if (similarBooksPaginationResult != null) {
                List<Book> books = paginationResult.getData();
                List<Book> existedBooks = similarBooksPaginationResult.getData();
                books.addAll(0, existedBooks);
            }
            similarBooksPaginationResult = paginationResult;
            similarBooksLiveData.setValue(paginationResult.getData());
        }
    }

    /**
     * Same rules as appendNextPageOfAuthors, applied to the similar-books result.
     */
    public void appendNextPageOfSimilarBooks() {
        // The next page is still pending
        if (fetchingSimilarBooks) {
            return;
        }
        if (similarBooksPaginationResult.getCurrentPage() < similarBooksPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchSimilarBooks();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + similarBooksPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * isFavorite
     */

    public MutableLiveData<Boolean> getIsFavoriteLiveData() {
        return isFavoriteLiveData;
    }

    /**
     * On success the server's flag is published. On a network error only a toast is shown, and the
     * LiveData keeps its previous value.
     */
    public void fetchIsFavorite() {
        Log.d("===>", "isFavoriteBook");
        compositeDisposable.add(apiService.isFavoriteBook(book.getBid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<IsFavorite>>() {
                    @Override
                    public void accept(ResponseWrapper<IsFavorite> responseWrapper) throws Exception {
                        fetchIsFavoriteCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    /**
     * A non-success code publishes nothing, so observers keep the last known status.
     */
    private void fetchIsFavoriteCompletionHandler(ResponseWrapper<IsFavorite> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            Boolean isFavorite = responseWrapper.getData().isFavorite();
            isFavoriteLiveData.setValue(isFavorite);
        }
    }


    /**
     * doFavorite
     */

    public MutableLiveData<Boolean> getDoFavoriteLiveData() {
        return doFavoriteLiveData;
    }

    /**
     * Each call first resets the LiveData to null, then publishes the flag the server returns
     * after the favorite request.
     */
    public void doFavorite() {
        Log.d("===>", "doFavoriteBook");
        // Drops the previous result, so that the observer added for this tap does not get it at
        // once.
        doFavoriteLiveData.setValue(null);
        compositeDisposable.add(apiService.doFavoriteBook(book.getBid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<IsFavorite>>() {
                    @Override
                    public void accept(ResponseWrapper<IsFavorite> responseWrapper) throws Exception {
                        doFavoriteCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // Published as a failed result: the screen shows the error and enables the
                    // button again.
                    doFavoriteLiveData.setValue(false);
                })
        );
    }

    /**
     * A non-success code publishes nothing, so the LiveData stays at the null set when the request
     * started.
     */
    private void doFavoriteCompletionHandler(ResponseWrapper<IsFavorite> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            Boolean isFavorite = responseWrapper.getData().isFavorite();
            doFavoriteLiveData.setValue(isFavorite);
        }
    }

    /**
     * undoFavorite
     */

    public MutableLiveData<Boolean> getUndoFavoriteLiveData() {
        return undoFavoriteLiveData;
    }

    /**
     * Mirror of doFavorite. On a network error true is published, meaning the book is still
     * treated as a favorite.
     */
    public void undoFavorite() {
        Log.d("===>", "undoFavoriteBook");
        // Drops the previous result, so that the observer added for this tap does not get it at
        // once.
        undoFavoriteLiveData.setValue(null);
        compositeDisposable.add(apiService.undoFavoriteBook(book.getBid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<IsFavorite>>() {
                    @Override
                    public void accept(ResponseWrapper<IsFavorite> responseWrapper) throws Exception {
                        undoFavoriteCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // Published as a failed result: the screen shows the error and enables the
                    // button again.
                    undoFavoriteLiveData.setValue(true);
                })
        );
    }

    /**
     * A non-success code publishes nothing, so the LiveData stays at the null set when the request
     * started.
     */
    private void undoFavoriteCompletionHandler(ResponseWrapper<IsFavorite> responseWrapper) {
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            Boolean isFavorite = responseWrapper.getData().isFavorite();
            undoFavoriteLiveData.setValue(isFavorite);
        }
    }

    /**
     * Disposing pending subscriptions keeps their handlers from running toasts or LiveData updates
     * after the ViewModel is gone.
     */
    @Override
    protected void onCleared() {
        compositeDisposable.clear();
    }
}
