/*
 * Drives the app end to end under Robolectric against a local MockWebServer. Each test queues
 * canned JSON replies, launches MainActivity or ResultActivity and clicks views. It then checks
 * the requests the server recorded and the toasts, texts and started intents that result. Setting
 * api.url in setUp points every Retrofit client at the mock server, so replies must be enqueued in
 * the order the app sends requests. Replies arrive asynchronously, so await polls while running
 * the main looper.
 */
package com.zallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalio.activities.MainActivity;
import com.zallalio.activities.ResultActivity;
import com.zallalio.fragments.CheckFragment;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit creates a fresh instance for each test, so every test gets its own server and queue.
     */
    MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The /api/ path ends with the slash Retrofit needs, so requests land on /api/post_message
        // and the like.
        System.setProperty("api.url", server.url("/api/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps later code in the same JVM from targeting a server that is
        // shut down.
        System.clearProperty("api.url");
        server.shutdown();
    }

    static String answer(int code, int up, int down, String comments) {
        // cmt_count is the number of comma-separated pieces, e.g. two objects give 2. The empty
        // case is handled apart because "".split(",") yields one element, not zero. Comment
        // objects passed here must not contain commas themselves.
        int count = comments.isEmpty() ? 0 : comments.split(",").length;
        return "{\"status\":{\"code\":" + code + "},\"data\":{\"postId\":\"7\",\"string\":\"hello\",\"upcount\":" + up
                + ",\"downcount\":" + down + ",\"cmt_count\":" + count + ",\"comments\":[" + comments + "]}}";
    }

    void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 passes with 10 ms sleeps, about five seconds, running posted main-looper tasks
        // each pass; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so the fragment's views exist before the test
        // reads them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    Intent check(MainActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.search)).setText(text);
        activity.findViewById(R.id.check).performClick();
        // peek leaves the started intent queued, so the get below still consumes it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Its reply is used up by MainActivity's post_message. That request stays recorded on the
     * server, so tests that inspect later requests call takeRequest once first.
     */
    ResultActivity result(String answer) throws InterruptedException {
        reply(answer);
        Intent intent = check(start(new Intent(Intent.ACTION_MAIN)), "hello");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    String taken(String path) throws InterruptedException {
        // takeRequest blocks until a request exists and returns them in arrival order, so callers
        // must take them in the order the app sent them.
        RecordedRequest request = server.takeRequest();
        assertEquals(path, request.getPath());
        return request.getBody().readUtf8();
    }

    /**
     * Skips to the header naming the field, then past the blank line that ends its headers, and
     * reads up to the next CRLF, e.g. postId gives 7. A value spanning lines is cut at its first
     * line break.
     */
    static String part(String body, String name) {
        String rest = body.substring(body.indexOf("name=\"" + name + "\""));
        rest = rest.substring(rest.indexOf("\r\n\r\n") + 4);
        return rest.substring(0, rest.indexOf("\r\n"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsCheckScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start(launch);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CheckFragment);
        assertTrue(activity.findViewById(R.id.check).isShown());
    }

    @Test
    public void checkPostsTheMessageAndOpensTheResult() throws Exception {
        String answer = answer(1, 0, 0, "");
        reply(answer);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Intent intent = check(activity, "hello world");
        // The body must be form-encoded with type 2 and the text percent-encoded, the space
        // becoming %20.
        assertEquals("type=2&string=hello%20world", taken("/api/post_message"));
        assertEquals("Thanks for posting the message!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.search));
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // Spaces are stripped before comparing, so only the JSON content, not its spacing, must
        // match.
        assertEquals(answer, intent.getStringExtra(ResultActivity.get_result).replace(" ", ""));
    }

    @Test
    public void checkRefusesAnEmptyFieldAndReportsAServerError() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.check).performClick();
        assertEquals("Nothing is there to check!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(500));
        EditText search = activity.findViewById(R.id.search);
        search.setText("hello");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitToast("Something is wrong! Please try again!");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharedTextLandsInTheCheckFieldUntilChecked() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "forwarded");
        MainActivity activity = start(share);
        assertEquals("forwarded", text(activity, R.id.search));
        // The click sends a request, so a reply is queued for it.
        reply(answer(1, 0, 0, ""));
        activity.findViewById(R.id.check).performClick();
        assertFalse(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("nameKey"));
    }

    @Test
    public void openStartsWhatsApp() {
        // Registers a launcher activity for another package with the shadow package manager, so
        // the open button has something to resolve.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.open).performClick();
        assertEquals(whatsapp, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void resultShowsTheCountsAndAnEarlierPost() throws Exception {
        ResultActivity activity = result(answer(5, 3, 2, "{\"comment\":\"a\"}"));
        assertEquals("hello", text(activity, R.id.msg));
        assertEquals("3", text(activity, R.id.upvote_count));
        assertEquals("2", text(activity, R.id.downvote_count));
        assertEquals("1", text(activity, R.id.comment_count));
        assertEquals("Someone has already posted this message!", text(activity, R.id.text));
    }

    @Test
    public void votesAreCountedOnce() throws Exception {
        ResultActivity activity = result(answer(1, 3, 2, ""));
        // Discards the post_message left by result(), so taken() next sees post_rating.
        server.takeRequest();
        reply("{\"status\":{\"code\":1}}");
        activity.findViewById(R.id.upvote).performClick();
        awaitToast("Thanks for Up-Voting!");
        String body = taken("/api/post_rating");
        assertEquals("7", part(body, "postId"));
        assertEquals("0", part(body, "rating"));
        assertEquals("4", text(activity, R.id.upvote_count));

        reply("{\"status\":{\"code\":1}}");
        activity.findViewById(R.id.downvote).performClick();
        awaitToast("Thanks for Down-Voting!");
        assertEquals("1", part(taken("/api/post_rating"), "rating"));
        assertEquals("3", text(activity, R.id.downvote_count));

        reply("{\"status\":{\"code\":2}}");
        activity.findViewById(R.id.downvote).performClick();
        awaitToast("You have already rated this..!");
        assertEquals("3", text(activity, R.id.downvote_count));
    }

    @Test
    public void commentsDialogListsTheCommentsOrSaysThereAreNone() throws Exception {
        ResultActivity activity = result(answer(1, 0, 0, "{\"comment\":\"first\"},{\"comment\":\"second\"}"));
        activity.findViewById(R.id.comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling lets the RecyclerView lay out its rows before getChildAt reads the second one.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("second", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.nores).getVisibility());

        // With no comments, the nores view is expected to be visible instead.
        activity = result(answer(1, 0, 0, ""));
        activity.findViewById(R.id.comment).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.nores).getVisibility());
    }

    @Test
    public void postingACommentCountsItAndRefreshesTheResult() throws Exception {
        ResultActivity activity = result(answer(1, 0, 0, ""));
        server.takeRequest();
        activity.findViewById(R.id.comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.post).performClick();
        assertEquals("Be the first one to comment!", ShadowToast.getTextOfLatestToast());

        // Both replies are queued before the click because the comment post and the refresh follow
        // each other with no step in between.
        reply("{\"status\":{\"code\":1}}");
        reply(answer(5, 4, 0, "{\"comment\":\"nice\"},{\"comment\":\"true\"}"));
        ((EditText) dialog.findViewById(R.id.comment)).setText("nice");
        dialog.findViewById(R.id.post).performClick();
        awaitToast("Thanks for posting the comment!");
        String body = taken("/api/post_comment");
        assertEquals("7", part(body, "postId"));
        assertEquals("nice", part(body, "comment"));
        // Waits on the count because the refresh can land after the comment toast.
        await(() -> "4".equals(text(activity, R.id.upvote_count)));
        assertEquals("2", text(activity, R.id.comment_count));
        assertEquals("type=2&string=hello", taken("/api/post_message"));

        reply("{\"status\":{\"code\":2}}");
        activity.findViewById(R.id.comment).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment)).setText("again");
        dialog.findViewById(R.id.post).performClick();
        awaitToast("You have already commented on this message..!");
    }

    @Test
    public void upArrowClosesTheResultScreen() throws Exception {
        ResultActivity activity = result(answer(1, 0, 0, ""));
        // onCreateOptionsMenu must return true for the menu to show; clicking home is then
        // expected to finish the activity.
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
