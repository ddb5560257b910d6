/*
 * Declares the client's whole HTTP API as a Retrofit interface. Retrofit generates an
 * implementation whose methods build requests from the annotations and return RxJava Observables;
 * each response body is converted into a ResponseWrapper around an entity type. Every endpoint
 * path is assembled from the string constants at the top, and all of those come from one root URL,
 * so changing that root moves every endpoint at once. GET calls pass filters and paging through
 * @Query, write calls send form-encoded @Field bodies, the two upload calls send multipart parts,
 * and numeric ids are substituted into the path through @Path.
 */
package com.solvimex.cwdb.network;

import com.solvimex.cwdb.entity.book.BookSetWrapper;
import com.solvimex.cwdb.entity.book.BookWrapper;
import com.solvimex.cwdb.entity.chapter.ChapterSetWrapper;
import com.solvimex.cwdb.entity.chapter.ChapterWrapper;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.empty.EmptyResult;
import com.solvimex.cwdb.entity.event.EventSetWrapper;
import com.solvimex.cwdb.entity.favorite.IsFavorite;
import com.solvimex.cwdb.entity.file.ImageUploadResult;
import com.solvimex.cwdb.entity.file.VideoUploadResult;
import com.solvimex.cwdb.entity.me.FavoriteBookSetWrapper;
import com.solvimex.cwdb.entity.me.FavoriteWriterSetWrapper;
import com.solvimex.cwdb.entity.me.MyReviewSetWrapper;
import com.solvimex.cwdb.entity.review.ReviewSetWrapper;
import com.solvimex.cwdb.entity.review.ReviewWrapper;
import com.solvimex.cwdb.entity.type.BookTypeSetWrapper;
import com.solvimex.cwdb.entity.type.WriterTypeSetWrapper;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.entity.writer.WriterSetWrapper;
import com.solvimex.cwdb.entity.writer.WriterWrapper;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit contract for the server. Each annotation value begins with a full scheme-and-host URL,
 * so Retrofit uses it as is, and the base URL given to the Retrofit builder is not applied to
 * these endpoints. Returning Observable needs an RxJava 2 call adapter on that builder. For form
 * and query parameters, Retrofit leaves a null String out of the request, but an int is always
 * sent. For example, page 0 or type 0 still reaches the server as an explicit value.
 */
public interface ApiService {

    /**
     * Root of all endpoint URLs, ending in a slash. Interface fields are implicitly public static
     * final. Because this is a literal, the concatenations below are compile-time constants, and
     * only that lets them appear inside annotation values. Turning any of them into a value
     * computed at run time would stop the annotations from compiling.
     */
    String resURL = "https://api.server.example/";
    /**
     * Versioned API root: the root plus "v1/", keeping the trailing slash. Every module constant
     * below is built from it, so a version change here applies to every endpoint declared in this
     * interface.
     */
    String baseURL = resURL + "v1/";
    String module_general = baseURL + "general" ; //* 通用工具
    String module_account = baseURL + "account" ; //* 用户账号相关
    /**
     * Module for uncategorised shared feeds: recent books, recent writers, featured writers and
     * recent events. Paths start with "/", giving e.g. baseURL + "common/recent-events". These are
     * read-only GETs with no path ids. lang and page are their only inputs, and a null lang is
     * left out of the query string.
     */
    String module_common = baseURL + "common"; //* 通用API，其它未进行分类的
    /**
     * Writer endpoints use the versioned root itself, which already ends in a slash, so their
     * paths start without one. For example, fetchWriter with wid 7 and lang "en" requests baseURL
     * + "writers/7?lang=en". Writing "/writers" here would produce a double slash. The writer
     * favorite calls also build on this constant, so they sit under writers/{wid} and not under
     * users.
     */
    String module_writers = baseURL; //* 作者作品相关
    /**
     * Book endpoints share the same slash-terminated root as writers, so book paths begin directly
     * with "books". For example, fetchChapter with bid 3 and cid 12 requests baseURL +
     * "books/3/chapters/12". Reviews, chapters, cover edits and deletion all nest under
     * books/{bid}. isFavoriteBook, doFavoriteBook and undoFavoriteBook appear among the user calls
     * but also use this constant, so they resolve under books/{bid}.
     */
    String module_books = baseURL; //* 图书相关
    /**
     * User module without a trailing slash, so its paths open with "/". For example,
     * fetchFavoriteBooks for uid 5, lang "en" and page 2 requests baseURL +
     * "users/5/favorite-books?lang=en&page=2". A user's profile, edits, extra login account and
     * favourite and review lists are all keyed by the uid path value.
     */
    String module_users = baseURL + "users"; //* 用户基本信息相关

    //***************** 账号相关 ********************//
    //校验验证码
    @POST(module_account + "/vericode-verifying")
    @FormUrlEncoded
    Observable<ResponseWrapper<EmptyResult>> sendVerifyCode(@Field("type")int type,
                                                            @Field("phone")String phone,
                                                            @Field("email")String email,
                                                            @Field("code")String code);
    /**
     * Requests a verification code for a phone number, posting phone and type as form fields. The
     * payload type is EmptyResult, so this call returns no entity data. A code that has been
     * received can be submitted through sendVerifyCode, which posts a type field together with
     * phone, email and code to vericode-verifying.
     */
    @POST(module_account + "/phone-vericode-sending")
    @FormUrlEncoded
    Observable<ResponseWrapper<EmptyResult>> sendPhoneCode(@Field("phone")String phone,
                                                           @Field("type")int type);
    /**
     * Email counterpart of sendPhoneCode: posts email and type as form fields to
     * email-vericode-sending and also carries an EmptyResult payload. The int type is sent even
     * when zero. A null email is dropped from the body by Retrofit, which leaves a request
     * carrying type alone.
     */
    @POST(module_account + "/email-vericode-sending")
    @FormUrlEncoded
    Observable<ResponseWrapper<EmptyResult>> sendEmailCode(@Field("email")String email,
                                                           @Field("type")int type);
    //注册
    @POST(module_account + "/signup")
    @FormUrlEncoded
    Observable<ResponseWrapper<UserWrapper>> signUp(@Field("type")int type,
                                                    @Field("phone")String phone,
                                                    @Field("email")String email,
                                                    @Field("name")String name,
                                                    @Field("password")String password);
    //登录（内部账号）
    @POST(module_account + "/sign-in-internal")
    @FormUrlEncoded
    Observable<ResponseWrapper<UserWrapper>> signInOfInternal(@Field("type")int type,
                                                              @Field("phone")String phone,
                                                              @Field("email")String email,
                                                              @Field("password")String password);
    //登录（外部账号）
    @POST(module_account + "/sign-in-external")
    @FormUrlEncoded
    Observable<ResponseWrapper<UserWrapper>> signInOfExternal(@Field("type")int type,
                                                              @Field("id")String id,
                                                              @Field("name")String name,
                                                              @Field("avatar_url")String avatar_url,
                                                              @Field("email")String email);
    //重设密码
    @POST(module_account + "/password-resetting")
    @FormUrlEncoded
    Observable<ResponseWrapper<UserWrapper>> resetPassword(@Field("type")int type,
                                                           @Field("phone")String phone,
                                                           @Field("email")String email,
                                                           @Field("new_password")String new_password);

    //***************** 模块公用 ********************//
    //图片上传
    @Multipart
    @POST(module_general + "/image-uploading")
    Observable<ResponseWrapper<ImageUploadResult>> uploadImage(@Part MultipartBody.Part image);

    //视频上传
    @Multipart
    @POST(module_general + "/video-uploading")
    Observable<ResponseWrapper<VideoUploadResult>> uploadVideo(@Part MultipartBody.Part video);

    //***************** 书籍相关 ********************//
    //查询所有书
    @GET(module_books + "books")
    Observable<ResponseWrapper<BookSetWrapper>> fetchAllBooks(@Query("lang") String lang,
                                                              @Query("type") int type,
                                                              @Query("name") String name,
                                                              @Query("page") int page);

    //查询书籍
    @GET(module_books + "books/{bid}")
    Observable<ResponseWrapper<BookWrapper>> fetchBook(@Path("bid") int bid,
                                                       @Query("lang") String lang);

    //查询所有书籍类型
    @GET(module_books + "books/types")
    Observable<ResponseWrapper<BookTypeSetWrapper>>
    fetchAllBookTypes(@Query("lang") String lang);
    //创建书籍
    @POST(module_books + "books/add")
    @FormUrlEncoded
    Observable<ResponseWrapper<BookWrapper>> addBook(@Field("wid") int wid,
                                                     @Field("lang") String lang,
                                                     @Field("name") String name,
                                                     @Field("authors") String authors,
                                                     @Field("types") String types,
                                                     @Field("year") String year,
                                                     @Field("summary") String summary,
                                                     @Field("cover_url") String cover_url);
    //编辑书籍
    @POST(module_books + "books/{bid}/edit")
    @FormUrlEncoded
    Observable<ResponseWrapper<BookWrapper>> editBook(@Path("bid") int bid,
                                                      @Field("lang") String lang,
                                                      @Field("name") String name,
                                                      @Field("authors") String authors,
                                                      @Field("types") String types,
                                                      @Field("year") String year,
                                                      @Field("summary") String summary,
                                                      @Field("cover_url") String cover_url);
    //查询和书籍相似的书籍
    @GET(module_books + "books/{bid}/similars")
    Observable<ResponseWrapper<BookSetWrapper>>
    fetchSimilarBooksOfBook(@Path("bid") int bid,
                            @Query("lang") String lang,
                            @Query("page") int page);
    //查询书籍的作者
    @GET(module_books + "books/{bid}/writers")
    Observable<ResponseWrapper<WriterSetWrapper>>
    fetchWritersOfBook(@Path("bid") int bid,
                       @Query("lang") String lang,
                       @Query("page") int page);
    //编辑书籍封面
    @POST(module_books + "books/{bid}/edit-cover")
    @FormUrlEncoded
    Observable<ResponseWrapper<BookWrapper>> editBookCover(@Path("bid") int bid,
                                                           @Field("cover_url") String cover_url);

    //删除书籍
    @POST(module_books + "books/{bid}/delete")
    Observable<ResponseWrapper<EmptyResult>> deleteBook(@Path("bid") int bid);

    //***************** 评论相关 ********************//
    //查询所有评论
    @GET(module_books + "books/{bid}/reviews")
    Observable<ResponseWrapper<ReviewSetWrapper>>
    fetchReviewsOfBook(@Path("bid") int bid,
                       @Query("lang") String lang,
                       @Query("page") int page);
    //查询单个评论
    @GET(module_books + "books/{bid}/reviews/{rid}")
    Observable<ResponseWrapper<ReviewWrapper>>
    fetchOneReviewOfBook(@Path("bid") int bid, @Path("rid") int rid,
                         @Query("lang") String lang);
    //创建评论
    @POST(module_books + "books/{bid}/reviews/add")
    @FormUrlEncoded
    Observable<ResponseWrapper<ReviewWrapper>> addReviewOfBook(@Path("bid") int bid,
                                                               @Field("lang") String lang,
                                                               @Field("title") String title,
                                                               @Field("content") String content,
                                                               @Field("rating") int rating);
    //编辑评论
    @POST(module_books + "books/{bid}/reviews/{rid}/edit")
    @FormUrlEncoded
    Observable<ResponseWrapper<ReviewWrapper>> editReviewOfBook(@Path("bid") int bid,
                                                                @Path("rid") int rid,
                                                                @Field("lang") String lang,
                                                                @Field("title") String title,
                                                                @Field("content") String content,
                                                                @Field("rating") int rating);

    //删除评论
    @POST(module_books + "books/{bid}/reviews/{rid}/delete")
    Observable<ResponseWrapper<EmptyResult>>
    deleteReviewOfBook(@Path("bid") int bid, @Path("rid") int rid);

    //***************** 篇章相关 ********************//
    //查询所有篇章
    @GET(module_books + "books/{bid}/chapters")
    Observable<ResponseWrapper<ChapterSetWrapper>>
    fetchChapters(@Path("bid") int bid, @Query("lang") String lang);

    //查询篇章
    @GET(module_books + "books/{bid}/chapters/{cid}")
    Observable<ResponseWrapper<ChapterWrapper>>
    fetchChapter(@Path("bid") int bid, @Path("cid") int cid,
                 @Query("lang") String lang);

    //创建篇章
    @POST(module_books + "books/{bid}/chapters/add")
    @FormUrlEncoded
    Observable<ResponseWrapper<ChapterWrapper>> addChapter(@Path("bid") int bid,
                                                           @Field("lang") String lang,
                                                           @Field("title") String title,
                                                           @Field("subtitle") String subtitle,
                                                           @Field("content") String content);
    //编辑篇章
    @POST(module_books + "books/{bid}/chapters/{cid}/edit")
    @FormUrlEncoded
    Observable<ResponseWrapper<ChapterWrapper>> editChapter(@Path("bid") int bid,
                                                            @Path("cid") int cid,
                                                            @Field("lang") String lang,
                                                            @Field("title") String title,
                                                            @Field("subtitle") String subtitle,
                                                            @Field("content") String content);

    //删除篇章
    @POST(module_books + "books/{bid}/chapters/{cid}/delete")
    Observable<ResponseWrapper<EmptyResult>> deleteChapter(@Path("bid") int bid,
                                                           @Path("cid") int cid);

    //***************** 用户基本信息相关 ********************//
    //查询用户
    @GET(module_users + "/{uid}")
    Observable<ResponseWrapper<UserWrapper>>
    fetchUser(@Path("uid") int uid);

    //编辑用户基本信息
    @POST(module_users + "/{uid}/edit")
    @FormUrlEncoded
    Observable<ResponseWrapper<UserWrapper>>
    editUser(@Path("uid") int uid,
             @Field("name")String name,
             @Field("avatar_url")String avatar_url,
             @Field("phone")String phone,
             @Field("email")String email);

    //添加用户账号
    @POST(module_users + "/{uid}/append-internal-account")
    @FormUrlEncoded
    Observable<ResponseWrapper<UserWrapper>>
    appendInternalAccount(@Path("uid") int uid,
                          @Field("type") int type,
                          @Field("phone") String phone,
                          @Field("email") String email,
                          @Field("password") String password);

    //查询是否收藏图书
    @GET(module_books + "books/{bid}/is-favorite")
    Observable<ResponseWrapper<IsFavorite>>
    isFavoriteBook(@Path("bid") int bid);
    //收藏图书
    @POST(module_books + "books/{bid}/favorite")
    Observable<ResponseWrapper<IsFavorite>>
    doFavoriteBook(@Path("bid") int bid);
    //取消收藏图书
    @POST(module_books + "books/{bid}/favorite/undo")
    Observable<ResponseWrapper<IsFavorite>>
    undoFavoriteBook(@Path("bid") int bid);

    //查询是否收藏作者
    @GET(module_writers + "writers/{wid}/is-favorite")
    Observable<ResponseWrapper<IsFavorite>>
    isFavoriteWriter(@Path("wid") int wid);
    //收藏作者
    @POST(module_writers + "writers/{wid}/favorite")
    Observable<ResponseWrapper<IsFavorite>>
    doFavoriteWriter(@Path("wid") int wid);
    //取消收藏作者
    @POST(module_writers + "writers/{wid}/favorite/undo")
    Observable<ResponseWrapper<IsFavorite>>
    undoFavoriteWriter(@Path("wid") int wid);

    //用户收藏的图书
    @GET(module_users + "/{uid}/favorite-books")
    Observable<ResponseWrapper<FavoriteBookSetWrapper>>
    fetchFavoriteBooks(@Path("uid") int uid,
                       @Query("lang") String lang,
                       @Query("page") int page);
    //用户收藏的作者
    @GET(module_users + "/{uid}/favorite-writers")
    Observable<ResponseWrapper<FavoriteWriterSetWrapper>>
    fetchFavoriteWriters(@Path("uid") int uid,
                         @Query("lang") String lang,
                         @Query("page") int page);
    //用户的评论
    @GET(module_users + "/{uid}/my-reviews")
    Observable<ResponseWrapper<MyReviewSetWrapper>>
    fetchMyReviews(@Path("uid") int uid,
                   @Query("lang") String lang,
                   @Query("page") int page);

    //***************** 作者相关 ********************//
    //查询所有作者
    @GET(module_writers + "writers")
    Observable<ResponseWrapper<WriterSetWrapper>>
    fetchAllWriters(@Query("lang") String lang,
                    @Query("type") int type,
                    @Query("name") String name,
                    @Query("page") int page);

    //查询作者
    @GET(module_writers + "writers/{wid}")
    Observable<ResponseWrapper<WriterWrapper>>
    fetchWriter(@Path("wid") int wid,
                @Query("lang") String lang);
    //查询和作者相似的作者
    @GET(module_writers + "writers/{wid}/similars")
    Observable<ResponseWrapper<WriterSetWrapper>>
    fetchSimilarWritersOfWriter(@Path("wid") int wid,
                         @Query("lang") String lang,
                         @Query("page") int page);
    //编辑作者
    @POST(module_writers + "writers/{wid}/edit")
    @FormUrlEncoded
    Observable<ResponseWrapper<WriterWrapper>> editWriter(@Path("wid") int wid,
                                                          @Field("lang") String lang,
                                                          @Field("name") String name,
                                                          @Field("types") String types,
                                                          @Field("affiliation")String affiliation,
                                                          @Field("position") String position,
                                                          @Field("summary") String summary,
                                                          @Field("avatar_url") String avatar_url,
                                                          @Field("video_intro_url") String video_intro_url,
                                                          @Field("video_intro_thumbnail_url") String video_intro_thumbnail_url);

    //***************** 作者附加内容相关 ********************//
    //查询所有作者类型
    @GET(module_writers + "writers/types")
    Observable<ResponseWrapper<WriterTypeSetWrapper>>
    fetchAllWriterTypes(@Query("lang") String lang);

    //查询所有作者创建的书籍
    @GET(module_writers + "writers/{wid}/books")
    Observable<ResponseWrapper<BookSetWrapper>>
    fetchOwnedBooksOfWriter(@Path("wid") int wid, @Query("lang") String lang,
                            @Query("page") int page);
    //创建作者
    @POST(module_writers + "writers/add")
    @FormUrlEncoded
    Observable<ResponseWrapper<WriterWrapper>> addWriter(@Field("uid") int uid,
                                                         @Field("lang") String lang,
                                                         @Field("name") String name,
                                                         @Field("types") String types,
                                                         @Field("affiliation")String affiliation,
                                                         @Field("position") String position,
                                                         @Field("summary") String summary,
                                                         @Field("avatar_url") String avatar_url,
                                                         @Field("video_intro_url") String video_intro_url,
                                                         @Field("video_intro_thumbnail_url") String video_intro_thumbnail_url);

    //编辑作者头像
    @POST(module_writers + "writers/{wid}/edit-avatar")
    @FormUrlEncoded
    Observable<ResponseWrapper<WriterWrapper>> editWriterAvatar(@Path("wid") int wid,
                                                                @Field("avatar_url") String avatar_url);

    //编辑作者视频
    @POST(module_writers + "writers/{wid}/edit-video")
    @FormUrlEncoded
    Observable<ResponseWrapper<WriterWrapper>> editWriterVideo(@Path("wid") int wid,
                                                               @Field("video_url") String video_url,
                                                               @Field("video_thumbnail_url") String video_thumbnail_url);


    //***************** 公用 *****************//
    //热门书籍
    @GET(module_common + "/recent-books")
    Observable<ResponseWrapper<BookSetWrapper>>
    fetchRecentBooks(@Query("lang") String lang, @Query("page") int page);
    //热门作者
    @GET(module_common + "/recent-writers")
    Observable<ResponseWrapper<WriterSetWrapper>>
    fetchRecentWriters(@Query("lang") String lang, @Query("page") int page);
    //推荐作者
    @GET(module_common + "/featured-writers")
    Observable<ResponseWrapper<WriterSetWrapper>>
    fetchFeaturedWriters(@Query("lang") String lang, @Query("page") int page);
    //近期事件
    @GET(module_common + "/recent-events")
    Observable<ResponseWrapper<EventSetWrapper>>
    fetchRecentEvents(@Query("lang") String lang,
                      @Query("page") int page);

}
