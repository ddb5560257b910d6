/*
 * Builds the "me" tab, whose sections are switched on and filled from NavMeViewModel through
 * LiveData. All six sections start hidden, and handleSection1 then picks a branch by whether a
 * token is stored. With no token, only the join prompt shows. With a token, the user and readings
 * sections appear, their observers are registered, and the user plus three first-page lists are
 * fetched. When a user arrives, a non-zero writer id opens the writer and my-books sections and
 * fetches them; otherwise the register-as-writer prompt shows.
 */
package com.solvimex.cwdb.ui.nav;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.BooksAdapter;
import com.solvimex.cwdb.adapter.CategoryAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.me.FavoriteBook;
import com.solvimex.cwdb.entity.me.FavoriteWriter;
import com.solvimex.cwdb.entity.me.MyReview;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NavMeFragment extends Fragment {

  /**
   * Scoped to this fragment by ViewModelProvider(this); it holds the fetched user, writer and
   * lists, and the navigate methods read those values back to guard navigation or fill argument
   * bundles.
   */
  private NavMeViewModel navMeViewModel;

  /**
   * Section containers; all six are set GONE in onCreateView and are shown or hidden by
   * handleSection1 and the user observer.
   */
  private View joinView;
  private View userView;
  private View myReadingsView;
  private View registerWriterView;
  private View myWriterView;
  private View myBooksView;

  private ImageView issueByImageView;
  /**
   * Counts taps on the image for the life of this fragment instance and is never reset, so the
   * author dialog opens on taps 8, 16, 24 and so on.
   */
  private int numOfClicksOfIssueByImageView = 0;

  // not logged in yet
  private Button joinButton;

  // user view
  private ImageView userAvatarImageView;
  private ImageButton userEditImageButton;
  private TextView userGreetingLabel;
  private TextView userRegDateLabel;

  // my readings view
  private RecyclerView myReadingsRecyclerView;
  /**
   * Created in initMyReadingsView; each of the three list observers passes it exactly three cover
   * URLs for its own category.
   */
  private CategoryAdapter myReadingsAdapter;

  // user not a writer
  private Button registerWriterButton;

  // user is a writer
  private ImageView myWriterAvatarImageView;
  private ImageButton myWriterEditImageButton;
  private TextView myWriterNameLabel;
  private TextView myWriterTypesLabel;
  private TextView myWriterAffiliationLabel;
  private TextView myWriterPositionLabel;

  // my books
  private RecyclerView myBooksRecyclerView;
  private Button myBooksMoreButton;
  private Button myBooksAddNewButton;
  /**
   * Created only in initMyBooksView, which runs only once the user has a non-zero writer id; for
   * other users this stays null.
   */
  private BooksAdapter myBooksAdapter;

  // settings
  private Button settingsButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The ViewModel is obtained in onCreate, so it exists before onCreateView registers observers
    // on it and calls its fetch methods.
    navMeViewModel = new ViewModelProvider(this).get(NavMeViewModel.class);
    navMeViewModel.setContext(getContext());
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned root to the container
    // itself.
    View root = inflater.inflate(R.layout.fragment_nav_me, container, false);

    // join section
    joinView = root.findViewById(R.id.me_join_view);
    joinButton = root.findViewById(R.id.me_join_button);
    // Each click listener here only calls a navigate method, and those look up the NavController
    // from getView(), so they need this fragment's view to be attached.
    joinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToAccountPrompt();
      }
    });

    // user view
    userView = root.findViewById(R.id.me_user_view);
    userAvatarImageView = root.findViewById(R.id.me_user_avatar_image_view);
    userGreetingLabel = root.findViewById(R.id.me_user_greeting_text_view);
    userRegDateLabel = root.findViewById(R.id.me_user_reg_date_text_view);
    userEditImageButton = root.findViewById(R.id.me_user_edit_image_button);
    userEditImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToUserEdit();
      }
    });

    // my readings section

    myReadingsView = root.findViewById(R.id.me_my_readings_view);
    myReadingsRecyclerView = root.findViewById(R.id.me_my_readings_recycler_view);

    // register as a writer section

    registerWriterView = root.findViewById(R.id.me_register_writer_view);
    registerWriterButton = root.findViewById(R.id.me_register_button);
    registerWriterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToRegisterWriter();
      }
    });

    // show writer section

    myWriterView = root.findViewById(R.id.me_my_writer_view);
    myWriterAvatarImageView = root.findViewById(R.id.me_my_writer_cover_image_view);
    myWriterNameLabel = root.findViewById(R.id.me_my_writer_name_label);
    myWriterTypesLabel = root.findViewById(R.id.me_my_writer_types_label);
    myWriterAffiliationLabel = root.findViewById(R.id.me_my_writer_affiliation_label);
    myWriterPositionLabel = root.findViewById(R.id.me_my_writer_position_label);
    myWriterEditImageButton = root.findViewById(R.id.me_my_writer_edit_image_button);
    myWriterEditImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToEditWriter();
      }
    });

    // my books section

    myBooksView = root.findViewById(R.id.me_my_books_view);
    myBooksRecyclerView = root.findViewById(R.id.me_my_books_recycler_view);
    myBooksMoreButton = root.findViewById(R.id.me_my_books_more_button);
    myBooksMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToMyBooksList();
      }
    });
    myBooksAddNewButton = root.findViewById(R.id.me_my_books_add_button);
    myBooksAddNewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToAddBookBasicInfo();
      }
    });

    // settings
    settingsButton = root.findViewById(R.id.me_settings_button);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateToAppSettings();
      }
    });

    // every eighth tap shows the author dialog
    issueByImageView = root.findViewById(R.id.me_issue_by_image_view);
    issueByImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        numOfClicksOfIssueByImageView++;
        // The modulo check fires on every multiple of eight, e.g. tap 8 gives 8 % 8 == 0 and tap 9
        // gives 1.
        if (numOfClicksOfIssueByImageView % 8 == 0) {
          showAuthor();
        }
      }
    });

    // hide from user until we Load it
    joinView.setVisibility(View.GONE);
    userView.setVisibility(View.GONE);
    myReadingsView.setVisibility(View.GONE);
    // The writer-related sections stay GONE until a non-null user reaches the observer in
    // initUserView; handleSection1 does not touch them.
    registerWriterView.setVisibility(View.GONE);
    myWriterView.setVisibility(View.GONE);
    myBooksView.setVisibility(View.GONE);

    // This must run after every view above is found and hidden, because it changes their
    // visibility and registers observers that write into them.
    handleSection1();

    return root;
  }

  /**
   * Shows a cancelable dialog with a fixed message and a single positive button that closes it.
   */
  private void showAuthor() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage("Author: Jordan Doe 2020 in Exampleville");
    builder.setCancelable(true);
    builder.setPositiveButton(
            R.string.okay,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Login state is judged only by whether TokenManager returns a token; a null token counts as
   * logged out.
   */
  private void handleSection1() {

    // the user is not logged in
    if (TokenManager.getInstance(getContext()).getToken() == null) {
      Log.i("NavMeFragment", "No token stored.");
      joinView.setVisibility(View.VISIBLE);
      userView.setVisibility(View.GONE);
      myReadingsView.setVisibility(View.GONE);
    }

    // The user is logged in
    // directly show the section 1
    else {
      joinView.setVisibility(View.GONE);
      userView.setVisibility(View.VISIBLE);
      myReadingsView.setVisibility(View.VISIBLE);
      initUserView();
      initMyReadingsView();
      // The fetches run after initUserView and initMyReadingsView have registered their observers,
      // so the results reach the views through LiveData.
      navMeViewModel.fetchUser();
      navMeViewModel.fetchFirstPageOfFavoriteWriters();
      navMeViewModel.fetchFirstPageOfFavoriteBooks();
      navMeViewModel.fetchFirstPageOfMyReviews();
    }
  }

  private void initUserView() {
    // emptyUser is called before the observer is attached; the observer skips null users, so a
    // null value leaves the labels and avatar as they are.
    navMeViewModel.emptyUser();
    navMeViewModel.getUserLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
      @Override
      public void onChanged(User user) {
        if (user != null) {
          // The greeting puts the welcome string before the name, while the date label puts the
          // date before the reg_date string, each joined by one space.
          userGreetingLabel.setText(String.format("%s %s", getContext().getResources().getString(R.string.welcome), user.getName()));
          userRegDateLabel.setText(String.format("%s %s", user.getRegDate(), getContext().getResources().getString(R.string.reg_date)));
          // default avatar
          String avatarUrl = user.getAvatarUrl();
          // A null or empty avatar URL leaves the image view as it is; a URL starting with "http"
          // (which includes "https") is used unchanged, and any other value is treated as a
          // relative path and appended to the fixed base address. Picasso shows the progress
          // animation while loading and the default user icon if loading fails.
          if (avatarUrl != null && avatarUrl.length() > 0) {
            Uri avatar_uri;
            if (avatarUrl.startsWith("http")) {
              avatar_uri = Uri.parse(avatarUrl);
            } else {
              avatar_uri = Uri.parse("http://cwdb.example/" + avatarUrl);
            }
            Picasso.get().load(avatar_uri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.icon_avatar_user)
                    .into(userAvatarImageView);
          }
          // at this point, we know the user status
          // if the user is a registered writer, then:
          // 1. show the first two subsections as normal;
          // 2. also show the list of writer's books.
          Log.e("user.getWid()", String.valueOf(user.getWid()));
          // A non-zero writer id marks the user as a writer. handleSection2 runs on every non-null
          // user emission, so each emission attaches new observers and starts new writer and book
          // fetches.
          if (user.getWid() != 0) {
            registerWriterView.setVisibility(View.GONE);
            myWriterView.setVisibility(View.VISIBLE);
            myBooksView.setVisibility(View.VISIBLE);
            handleSection2();
          }
          // Otherwise, the user is registered but not a writer
          // 1. so let user stop at the first 2 subsections;
          // 2. show the third subsection to let the user register as writer.
          else {
            registerWriterView.setVisibility(View.VISIBLE);
            myWriterView.setVisibility(View.GONE);
            myBooksView.setVisibility(View.GONE);
          }
        }
      }
    });
  }

  /**
   * Sets up the horizontal readings strip, whose three categories (favorite writers, favorite
   * books, my reviews) are filled by the three observers below.
   */
  private void initMyReadingsView() {
    // adapter
    myReadingsAdapter = new CategoryAdapter(getContext());
    myReadingsAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    myReadingsRecyclerView.setAdapter(myReadingsAdapter);
    LinearLayoutManager layoutManager = new LinearLayoutManager(
            getContext(), RecyclerView.HORIZONTAL, false);
    myReadingsRecyclerView.setLayoutManager(layoutManager);
    // on click listener
    myReadingsAdapter.setItemOnClickListener(category -> {
      switch (category.getCateType()) {
        case 1:
          navigateToMyFavoriteWritersList();
          break;
        case 2:
          navigateToMyFavoriteBooksList();
          break;
        case 3:
          navigateToMyReviewsList();
          break;
      }
    });
    // observer
    navMeViewModel.getFirstPageOfFavoriteWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<FavoriteWriter>>() {
      @Override
      public void onChanged(List<FavoriteWriter> favoriteWriters) {
        // The covers array always has three entries and only the first min(size, 3) are filled;
        // for example, two favorite writers give [url1, url2, ""]. A null entry or null writer
        // keeps "" in its slot. The list itself is used without a null check, so the LiveData must
        // emit a non-null list.
        String[] covers = {"", "", ""};
        // set covers
        if (favoriteWriters.size() > 0) {
          for (int i = 0; i < Math.min(favoriteWriters.size(), 3); i++) {
            if (favoriteWriters.get(i) != null && favoriteWriters.get(i).getWriter() != null)
              covers[i] = favoriteWriters.get(i).getWriter().getAvatarUrl();
          }
        }
        // set to adapter
        myReadingsAdapter.setCategory1(covers);
      }
    });
    navMeViewModel.getFirstPageOfFavoriteBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<FavoriteBook>>() {
      @Override
      public void onChanged(List<FavoriteBook> favoriteBooks) {
        // Same three-slot rule as for writers, but it takes each favorite book's cover URL.
        String[] covers = {"", "", ""};
        if (favoriteBooks.size() > 0) {
          for (int i = 0; i < Math.min(favoriteBooks.size(), 3); i++) {
            if (favoriteBooks.get(i) != null && favoriteBooks.get(i).getBook() != null)
              covers[i] = favoriteBooks.get(i).getBook().getCoverUrl();
          }
        }
        myReadingsAdapter.setCategory2(covers);
      }
    });
    navMeViewModel.getFirstPageOfMyReviewsLiveData().observe(getViewLifecycleOwner(), new Observer<List<MyReview>>() {
      @Override
      public void onChanged(List<MyReview> myReviews) {
        // Reviews show the cover of the reviewed book, using the same three-slot rule.
        String[] covers = {"", "", ""};
        if (myReviews.size() > 0) {
          for (int i = 0; i < Math.min(myReviews.size(), 3); i++) {
            if (myReviews.get(i) != null && myReviews.get(i).getBook() != null)
              covers[i] = myReviews.get(i).getBook().getCoverUrl();
          }
        }
        myReadingsAdapter.setCategory3(covers);
      }
    });
  }

  /**
   * The observers are attached before the fetches. emptyMyBooks is called before fetchMyBooks.
   */
  private void handleSection2() {
    initMyWriterView();
    initMyBooksView();
    navMeViewModel.fetchMyWriter();
    navMeViewModel.emptyMyBooks();
    navMeViewModel.fetchMyBooks();
  }

  private void initMyWriterView() {
    navMeViewModel.getMyWriterLiveData().observe(getViewLifecycleOwner(), new Observer<Writer>() {
      @Override
      public void onChanged(Writer writer) {
        if (writer != null) {
          myWriterNameLabel.setText(writer.getName());
          // Writer types are stored as numeric codes, and TypeListManager converts them into
          // display text.
          String typesText = TypeListManager.convertWriterTypesFromNumsToString(writer.getTypes());
          myWriterTypesLabel.setText(typesText);
          myWriterAffiliationLabel.setText(writer.getAffiliation());
          myWriterPositionLabel.setText(writer.getPosition());
          // default avatar
          String avatarUrl = writer.getAvatarUrl();
          // Same avatar rule as in initUserView: values starting with "http" are used as they are,
          // other non-empty values are appended to the base address, and null or empty values
          // leave the image unchanged.
          if (avatarUrl != null && avatarUrl.length() > 0) {
            Uri avatar_uri;
            if (avatarUrl.startsWith("http")) {
              avatar_uri = Uri.parse(avatarUrl);
            } else {
              avatar_uri = Uri.parse("http://cwdb.example/" + avatarUrl);
            }
            Picasso.get().load(avatar_uri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.icon_avatar_user)
                    .into(myWriterAvatarImageView);
          }
        }
      }
    });
  }

  /**
   * Builds the horizontal my-books strip. PREVENT_WHEN_EMPTY holds back scroll-state restore until
   * the adapter has items.
   */
  private void initMyBooksView() {
    myBooksAdapter = new BooksAdapter(getContext());
    myBooksAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    myBooksRecyclerView.setAdapter(myBooksAdapter);
    LinearLayoutManager layoutManager = new LinearLayoutManager(
            getContext(), RecyclerView.HORIZONTAL, false);
    myBooksRecyclerView.setLayoutManager(layoutManager);

    // Tapping a book opens its edit preview and passes the tapped Book as the argument.
    myBooksAdapter.setItemOnClickListener(book -> navigateToEditBookPreview(book));
    
    navMeViewModel.getMyBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
      @Override
      public void onChanged(List<Book> books) {
        // Each emission replaces the adapter's whole list with the latest one the ViewModel holds.
        myBooksAdapter.setBookList(books);
      }
    });
  }

  private void navigateToAccountPrompt() {
    NavController navController = Navigation.findNavController(getView());
    navController.navigate(R.id.action_global_account_prompt);
  }

  private void navigateToUserEdit() {
    NavController navController = Navigation.findNavController(getView());
    Bundle data = new Bundle();
    // Passes whatever user the ViewModel holds at tap time, under the key "user".
    data.putSerializable("user", navMeViewModel.getUser());
    navController.navigate(R.id.action_navigation_me_to_account_edit, data);
  }

  private void navigateToMyFavoriteWritersList() {
    // Navigation happens only when the stored first page is non-null and non-empty; otherwise a
    // short "no records found" toast is shown. The check reads the ViewModel's list, not the
    // adapter's covers.
    if (navMeViewModel.getFirstPageOfFavoriteWriters() != null && navMeViewModel.getFirstPageOfFavoriteWriters().size() > 0) {
      NavController navController = Navigation.findNavController(getView());
      navController.navigate(R.id.action_navigation_me_to_favorite_writers_list);
    } else {
      Toast.makeText(getContext(), R.string.no_records_found, Toast.LENGTH_SHORT).show();
    }
  }

  private void navigateToMyFavoriteBooksList() {
    // Same guard as for favorite writers, applied to the favorite-books first page.
    if (navMeViewModel.getFirstPageOfFavoriteBooks() != null && navMeViewModel.getFirstPageOfFavoriteBooks().size() > 0) {
      NavController navController = Navigation.findNavController(getView());
      navController.navigate(R.id.action_navigation_me_to_favorite_books_list);
    } else {
      Toast.makeText(getContext(), R.string.no_records_found, Toast.LENGTH_SHORT).show();
    }
  }

  private void navigateToMyReviewsList() {
    // Same guard, applied to the first page of the user's reviews.
    if (navMeViewModel.getFirstPageOfMyReviews() != null && navMeViewModel.getFirstPageOfMyReviews().size() > 0) {
      NavController navController = Navigation.findNavController(getView());
      navController.navigate(R.id.action_navigation_me_to_my_reviews_list);
    } else {
      Toast.makeText(getContext(), R.string.no_records_found, Toast.LENGTH_SHORT).show();
    }
  }

  private void navigateToRegisterWriter() {
    NavController navController = Navigation.findNavController(getView());
    navController.navigate(R.id.action_navigation_me_to_register_writer_basic_info);
  }

  private void navigateToEditWriter() {
    NavController navController = Navigation.findNavController(getView());
    navController.navigate(R.id.action_navigation_me_to_edit_writer_preview);
  }

  private void navigateToMyBooksList() {
    NavController navController = Navigation.findNavController(getView());
    navController.navigate(R.id.action_navigation_me_to_my_books_list);
  }

  private void navigateToEditBookPreview(Book book) {
    NavController navController = Navigation.findNavController(getView());
    Bundle data = new Bundle();
    // The Book goes into the bundle under the key "book", so the destination must read it with the
    // same key.
    data.putSerializable("book", book);
    navController.navigate(R.id.action_navigation_me_to_edit_book_preview, data);
  }

  private void navigateToAddBookBasicInfo() {
    NavController navController = Navigation.findNavController(getView());
    Bundle data = new Bundle();
    // The ViewModel's current writer is passed under "myWriter" so the add-book flow knows which
    // writer the new book belongs to.
    data.putSerializable("myWriter", navMeViewModel.getMyWriter());
    navController.navigate(R.id.action_navigation_me_to_add_book_basic_info, data);
  }

  private void navigateToAppSettings() {
    NavController navController = Navigation.findNavController(getView());
    navController.navigate(R.id.action_me_to_main_settings);
  }

  /**
   * Runs each time the fragment becomes visible: it hides the action bar and shows the bottom
   * navigation. The cast requires the host activity to be MainActivity.
   */
  @Override
  public void onStart() {
    super.onStart();
    ((MainActivity) getActivity()).getSupportActionBar().hide();
    ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.VISIBLE);
  }

  /**
   * Adds nothing beyond the superclass call.
   */
  @Override
  public void onPause() {
    super.onPause();
  }
}
