/*
 * Checks the home tab as a logged-in customer: the category list, the paged post grid, search,
 * refresh, and the post screen with its likes, comments, profile links and sharing. Each test
 * drives taps, menu items and pull-to-refresh on the fragment on top of content_frame, then lets
 * Host settle the looper and background tasks before reading the screen. Some tests change the
 * backend's data in between and assert that the screen and the app's shared state follow. Helpers
 * read views from the top fragment only, so every lookup follows the current screen.
 */
package com.velrorel.dandr;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.home.AppTabHomePostsFragment;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shopbackend.ShopBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh app state logged in as the customer whose user id is 2.
        activity = Host.startLoggedIn(backend, "dana-token");
    }

    // Pulls a SwipeRefreshLayout down, which calls the listener the app gave it
    static void pull(View swipe) throws Exception {
        // mListener is private in SwipeRefreshLayout, so it is read by reflection and called
        // directly instead of faking a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.settle();
    }

    View find(int id) {
        // Looks only inside the top fragment's view, so an id is found on the current screen even
        // when an earlier screen used it as well.
        return Host.top(activity).getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    // The postIds the grid on screen holds, in order
    List<Integer> gridPosts() {
        AbsListView grid = (AbsListView) find(R.id.postsGridView);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are HashMaps, and postId goes through toString before parsing, so it is
            // read the same way whether it is held as a string or a number.
            ids.add(Integer.valueOf(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("postId").toString()));
        }
        return ids;
    }

    void openPost12() throws InterruptedException {
        // Category row 0 opens its grid, and cell 0 there holds post 12, the newest of that
        // category.
        tap((AbsListView) find(R.id.categoriesListView), 0);
        tap((AbsListView) find(R.id.postsGridView), 0);
    }

    @Test
    public void categoryOpensItsPostsAndTheGridsEndLoadsTheNextPage() throws Exception {
        AbsListView categories = (AbsListView) find(R.id.categoriesListView);
        assertEquals(3, categories.getAdapter().getCount());
        // A category row shows its title and then its description.
        assertEquals(Arrays.asList("שעונים", "שעונים קלאסיים וספורטיביים"), Host.texts(categories.getAdapter().getView(2, null, categories)));

        tap(categories, 0);
        assertTrue(Host.top(activity) instanceof AppTabHomePostsFragment);
        assertEquals("תיקים", activity.actionBar.getTitle());
        // The first page holds ten posts, newest first, from 12 down to 3.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), gridPosts());

        AbsListView grid = (AbsListView) find(R.id.postsGridView);
        // Asking the adapter for the view at index 9, the last cell, is what makes the grid
        // request the next page.
        grid.getAdapter().getView(9, null, grid); // the last post scrolled into view
        Host.settle();
        // The next page is appended after the first ten, adding posts 2 and 1.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), gridPosts());

        // a cell shows its price and the sale label of a post on sale; a price of "0" shows blank
        View onSale = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, onSale.findViewById(R.id.saleTextView).getVisibility());
        assertEquals("₪199", ((TextView) onSale.findViewById(R.id.priceTextView)).getText().toString());
        View unpriced = grid.getAdapter().getView(9, null, grid);
        assertEquals(View.GONE, unpriced.findViewById(R.id.saleTextView).getVisibility());
        assertEquals("", ((TextView) unpriced.findViewById(R.id.priceTextView)).getText().toString());
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        tap((AbsListView) find(R.id.categoriesListView), 0);
        AbsListView grid = (AbsListView) find(R.id.postsGridView);
        // The second page is loaded first, so that the refresh below has to drop it.
        grid.getAdapter().getView(9, null, grid);
        Host.settle();
        synchronized (backend) {
            ShopBackend.Post post = new ShopBackend.Post();
            post.postId = 18;
            post.catId = 1;
            post.userId = 1;
            post.title = "תיק חדש";
            post.descr = "";
            post.price = "₪99";
            post.posted = System.currentTimeMillis() / 1000;
            post.images.add("bag-1.jpg");
            // Post 18 is the newest, so after the refresh it must lead the list.
            backend.posts.put(18, post);
        }

        pull(find(R.id.swipe_container));

        // The refresh replaces the grid with the first page only: post 18 followed by posts 12 to
        // 4, ten in all, with the earlier second page gone.
        assertEquals(Arrays.asList(18, 12, 11, 10, 9, 8, 7, 6, 5, 4), gridPosts());
    }

    @Test
    public void pullWhileTheNextPageLoadsShowsTheFirstPageOnce() throws Exception {
        tap((AbsListView) find(R.id.categoriesListView), 0);
        AbsListView grid = (AbsListView) find(R.id.postsGridView);
        grid.getAdapter().getView(9, null, grid);
        Host.awaitTasks(); // the next page's reply waits on the main thread

        // The pull comes while the next page's reply is still waiting in the main looper.
        pull(find(R.id.swipe_container));

        // The late next-page reply is neither appended nor allowed to duplicate entries: the grid
        // ends with exactly the first ten posts.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), gridPosts());
    }

    @Test
    public void searchOpensThePostsOfTheQuery() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" עור ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertTrue(Host.top(activity) instanceof AppTabHomePostsFragment);
        assertEquals("'עור'", activity.actionBar.getTitle());
        // Matching posts come newest first, 16, 15, 10, 3 and 1.
        assertEquals(Arrays.asList(16, 15, 10, 3, 1), gridPosts());
    }

    @Test
    public void refreshReloadsTheCategories() throws Exception {
        synchronized (backend) {
            ShopBackend.Category category = new ShopBackend.Category();
            category.catId = 4;
            category.catTitle = "משקפיים";
            category.catDescr = "משקפי שמש";
            category.catImageName = "cat-bags.jpg";
            backend.categories.add(category);
        }

        // The refresh menu item must fetch the categories again, not reuse the list it loaded at
        // start.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Host.settle();

        AbsListView categories = (AbsListView) find(R.id.categoriesListView);
        assertEquals(4, categories.getAdapter().getCount());
        assertEquals("משקפיים", Host.texts(categories.getAdapter().getView(3, null, categories)).get(0));
        // The shared state's categories list must grow to four as well, not only the adapter.
        assertEquals(4, activity.st.categoriesArrayList.size());
    }

    @Test
    public void postShowsImagesSaleBannerPriceAndComments() throws Exception {
        openPost12();

        assertEquals("תיק יד מעוצב", activity.actionBar.getTitle());
        ViewGroup media = (ViewGroup) find(R.id.postImageViewContainer);
        // Post 12 has two images, and the sale label is added as a third child after them.
        assertEquals(3, media.getChildCount());
        assertTrue(media.getChildAt(0) instanceof ImageView);
        assertTrue(media.getChildAt(1) instanceof ImageView);
        assertEquals(activity.getString(R.string.sale), ((TextView) media.getChildAt(2)).getText().toString());
        assertEquals("₪199", text(R.id.priceTextView));
        // The counts line starts with three comments and ends with two likes.
        assertTrue(text(R.id.commentsAndLikesTextView).startsWith("3 " + activity.getString(R.string.comments)));
        assertTrue(text(R.id.commentsAndLikesTextView).endsWith("2 " + activity.getString(R.string.likes)));
        ViewGroup comments = (ViewGroup) find(R.id.commentsView);
        assertEquals(3, comments.getChildCount());
        // Each comment row shows its username and text, so the assertion mixes usernames with the
        // text of the first comment.
        assertTrue(Host.texts(comments).containsAll(Arrays.asList("dana", "מהמם! יש גם בשחור?", "noa", "yossi")));
    }

    @Test
    public void likeAndUnlikeChangeTheStandInAndTheIcon() throws Exception {
        openPost12();
        // The like button is the child with id 1 in postButtonsView. Post 12 starts liked by user
        // 2, so the filled red icon shows.
        ImageButton like = (ImageButton) find(R.id.postButtonsView).findViewById(1);
        assertEquals(R.drawable.ic_favorite_red_36dp, shadowOf(like.getDrawable()).getCreatedFromResId());

        like.performClick();
        Host.settle();
        // Unliking removes user 2 from the post's likes on the backend.
        assertFalse(backend.posts.get(12).likes.contains(2));
        // The button is looked up afresh after each click, so the assertion reads the button
        // postButtonsView holds now.
        like = (ImageButton) find(R.id.postButtonsView).findViewById(1);
        assertEquals(R.drawable.ic_favorite_outline_black_36dp, shadowOf(like.getDrawable()).getCreatedFromResId());
        // The likes count drops from 2 to 1 with the unlike.
        assertTrue(text(R.id.commentsAndLikesTextView).endsWith("1 " + activity.getString(R.string.likes)));

        like.performClick();
        Host.settle();
        assertTrue(backend.posts.get(12).likes.contains(2));
        like = (ImageButton) find(R.id.postButtonsView).findViewById(1);
        assertEquals(R.drawable.ic_favorite_red_36dp, shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void doneOnTheCommentFieldAddsTheComment() throws Exception {
        openPost12();
        EditText field = (EditText) find(R.id.newCommentText);
        field.setText("יש במידה גדולה?");
        // The done action on the keyboard submits the comment, with no button involved.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.settle();

        // The new comment is the last one in the backend's list, on post 12 and by user 2.
        ShopBackend.Comment added = backend.comments.get(backend.comments.size() - 1);
        assertEquals(12, added.postId);
        assertEquals(2, added.userId);
        assertEquals("יש במידה גדולה?", added.comment);
        ViewGroup comments = (ViewGroup) find(R.id.commentsView);
        assertEquals(4, comments.getChildCount());
        // The new comment is shown as a fourth row, under the three it had.
        assertTrue(Host.texts(comments.getChildAt(3)).containsAll(Arrays.asList("dana", "יש במידה גדולה?")));
        // The field is emptied once the comment is added.
        assertEquals("", ((EditText) find(R.id.newCommentText)).getText().toString());
    }

    @Test
    public void commentersNameOpensTheirProfile() throws Exception {
        openPost12();
        // Child 2 is the third comment, whose username is a link to that commenter's profile.
        TextView name = (TextView) ((ViewGroup) find(R.id.commentsView)).getChildAt(2).findViewById(R.id.usernameTextView);
        assertEquals("yossi", name.getText().toString());

        name.performClick();
        Host.settle();

        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);
        // The opened profile shows that user's full name.
        assertTrue(Host.texts(Host.top(activity).getView()).contains("יוסי מזרחי"));
    }

    @Test
    public void shareWithoutTheImageStartsNothing() throws Exception {
        openPost12();
        synchronized (backend) {
            // With the post's images gone and both image caches cleared below, sharing has no
            // image file to attach.
            backend.posts.get(12).images.clear();
        }
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        ((ViewGroup) find(R.id.postButtonsView)).getChildAt(2).performClick();

        // Without an image no chooser is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareStartsAChooserWithTheImageAndText() throws Exception {
        openPost12();
        ((ViewGroup) find(R.id.postButtonsView)).getChildAt(2).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared text starts with the title, a newline and then the description.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("תיק יד מעוצב\nמהדורה מוגבלת, במבצע השבוע\n"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must point to a non-empty image file.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void deletedPostGoesBackToThePosts() throws Exception {
        openPost12();
        synchronized (backend) {
            // The post is removed while its screen is open, so the refresh below returns no data
            // for it.
            backend.posts.remove(12);
        }

        pull(find(R.id.swipe_container));

        // The app leaves the post screen for the grid and drops post 12 from its shared post map,
        // whose keys are strings.
        assertTrue(Host.top(activity) instanceof AppTabHomePostsFragment);
        assertFalse(activity.st.postsHashMap.containsKey("12"));

        // the grid's next page is added after the posts it shows
        AbsListView grid = (AbsListView) find(R.id.postsGridView);
        // Loads the next page on the grid it went back to.
        grid.getAdapter().getView(9, null, grid);
        Host.settle();
        // The next page is appended after the grid's remaining posts rather than replacing them.
        assertTrue(gridPosts().containsAll(Arrays.asList(11, 3, 2, 1)));
    }

    @Test
    public void replyLackingAFieldKeepsThePostOnScreen() throws Exception {
        openPost12();
        synchronized (backend) {
            // With price set to null, the refresh reply lacks a field the post screen reads.
            backend.posts.get(12).price = null;
        }

        pull(find(R.id.swipe_container));

        // The post screen keeps its earlier title and price instead of taking the incomplete
        // reply.
        assertEquals("תיק יד מעוצב", text(R.id.titleTextView));
        assertEquals("₪199", text(R.id.priceTextView));
    }
}
