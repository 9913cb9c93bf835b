/*
 * Shows a posted message's score and lets the user up-vote, down-vote or comment on it. onCreate
 * parses a JSON string from the launching intent, and show_score stores its "data" object in
 * entity. Every click handler and request later reads "postId", "string" or "comments" from
 * entity, so they all depend on show_score having parsed a reply first. Votes and comments are
 * sent as text/plain RequestBody parts through Retrofit's asynchronous enqueue, and the callbacks
 * update the counters on screen in place. One ProgressDialog is shown before each request and
 * dismissed in both onResponse and onFailure.
 */
package com.zallalio.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zallalio.R;
import com.zallalio.Utils;
import com.zallalio.helper.AppInterface;
import com.zallalio.helper.CommentAdapter;
import com.zallalio.helper.GetRetrofit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResultActivity extends AppCompatActivity {
    /**
     * upvote, downvote and comment are the clickable containers, and the *_count views show the
     * numbers that show_score fills and the callbacks increment.
     */
    LinearLayout upvote, downvote, comment;
    TextView msg, text, upvote_count, downvote_count, comment_count;
    ProgressDialog nDialog;
    /**
     * The "data" object of the latest reply, replaced by each show_score call and null until the
     * first one parses.
     */
    JSONObject entity;
    /**
     * Intent extra key; CheckFragment stores the raw JSON reply body under it.
     */
    public static final String get_result = "get_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        upvote = findViewById(R.id.upvote);
        downvote = findViewById(R.id.downvote);
        msg = findViewById(R.id.msg);
        text = findViewById(R.id.text);
        upvote_count = findViewById(R.id.upvote_count);
        downvote_count = findViewById(R.id.downvote_count);
        comment_count = findViewById(R.id.comment_count);
        comment = findViewById(R.id.comment);

        // A single dialog is reused by post_message, update_rating and update_comment. Because it
        // is cancelable, the user can dismiss it before the callback does.
        nDialog = new ProgressDialog(this);
        nDialog.setMessage("Checking..");
        nDialog.setTitle("Please wait!");
        nDialog.setIndeterminate(false);
        nDialog.setCancelable(true);

        try {
            // The extra is expected to hold an object with a "status" object carrying "code" and a
            // "data" object with the message fields.
            String data = getIntent().getStringExtra(get_result);
            JSONObject jsonObject = new JSONObject(data);
            // A status code of 5 only sets the notice text. For example, a reply with code 5 still
            // goes on to show_score, so the existing message's counts are shown.
            if(jsonObject.getJSONObject("status").getInt("code") == 5){
                text.setText("Someone has already posted this message!");
            }
            show_score(jsonObject);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        upvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // 0 selects the up-vote branch in update_rating's callback.
                    update_rating(entity.getString("postId"), 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        downvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // 1 selects the down-vote branch in update_rating's callback.
                    update_rating(entity.getString("postId"), 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A new dialog is built on every click, so the list is read from whatever
                    // entity holds at that moment, including after post_message has refreshed it.
                    final Dialog dialog = new Dialog(ResultActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_comment);

                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.CENTER;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    window.setAttributes(wlp);
                    // The layout is set after the attributes, making the comment dialog fill the
                    // whole window.
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
                    TextView nores = dialog.findViewById(R.id.nores);
                    JSONArray data = entity.getJSONArray("comments");
                    // With an empty "comments" array the nores view is shown and no adapter or
                    // layout manager is attached, so the list stays blank.
                    if (data.length() == 0) {
                        nores.setVisibility(View.VISIBLE);
                    } else {
                        nores.setVisibility(View.GONE);
                        CommentAdapter adapter = new CommentAdapter(ResultActivity.this, data);
                        LinearLayoutManager llm = new LinearLayoutManager(ResultActivity.this);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(llm);
                        recyclerView.setAdapter(adapter);
                    }

                    // This local comment is the dialog's EditText and hides the activity's comment
                    // field inside this listener.
                    final EditText comment = dialog.findViewById(R.id.comment);
                    ImageView post = dialog.findViewById(R.id.post);
                    post.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Empty input is not sent; only a toast is shown, and the dialog stays
                            // open.
                            if(comment.getText().length() == 0){
                                Toast.makeText(getBaseContext(), "Be the first one to comment!", Toast.LENGTH_LONG).show();
                            }
                            else{
                                try {
                                    // The dialog is dismissed before the request so the progress
                                    // dialog appears over the activity itself.
                                    dialog.dismiss();
                                    update_comment(entity.getString("postId"), comment.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
                catch (JSONException parseException) {
                    parseException.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The up arrow enabled in onCreate maps to android.R.id.home, and finishing returns to the
     * screen that started this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces entity with the reply's "data" object and copies its fields into the views. When
     * cmt_count is 0, comment_count keeps its previous text. If a key is missing, entity is
     * already replaced and the fields set before the failure stay, while the rest keep their old
     * values.
     */
    public void show_score(JSONObject jsonObject){
        try {
            entity = jsonObject.getJSONObject("data");
            msg.setText(entity.getString("string"));
            Integer cmt_count = entity.getInt("cmt_count");
            if(cmt_count != 0){
                comment_count.setText(cmt_count+"");
            }
            upvote_count.setText(entity.getInt("upcount")+"");
            downvote_count.setText(entity.getInt("downcount")+"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends entity's "string" with 2 as the first argument and passes the reply to show_score,
     * refreshing every field and entity itself. It is called only after a comment succeeds.
     */
    public void post_message(){
        nDialog.show();
        AppInterface appInterface = new GetRetrofit().getRetrofit("http://203.0.113.10/api/").create(AppInterface.class);
        Call<JsonObject> call = null;
        try {
            // A JSONException here leaves call null.
            call = appInterface.post_message(2, entity.getString("string"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("get_url", call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                nDialog.dismiss();
                // A non-2xx status or an empty body shows a toast and leaves the screen unchanged.
                if(response.isSuccessful() && response.body() != null){
                    Log.e(Utils.logcat, response.body().toString());
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        show_score(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getBaseContext(), "Sorry! Something went wrong!", Toast.LENGTH_LONG).show();
                    Log.e(Utils.logcat, "Error in getGenericJson:" + response.code() + " " + response.message());
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                nDialog.dismiss();
                Log.e(Utils.logcat,"Some Error");
            }
        });
    }

    /**
     * Sends the post id and val as text/plain parts; val 0 means up-vote and 1 means down-vote.
     * Counters are incremented locally from their displayed text rather than re-read from the
     * server.
     */
    public void update_rating(String id, final Integer val){
        try {
            nDialog.show();
            RequestBody getid = RequestBody.create(MediaType.parse("text/plain"), id);
            RequestBody getval = RequestBody.create(MediaType.parse("text/plain"), val+"");
            AppInterface appInterface = new GetRetrofit().getRetrofit("http://203.0.113.10/api/").create(AppInterface.class);
            Call<JsonObject> call = appInterface.post_rating(getid, getval);
            Log.e("get_url", call.request().url().toString());
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    nDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null) {
                        Log.e(Utils.logcat, response.body().toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Status code 2 means the rating was refused as a repeat. Any other
                            // code is treated as accepted.
                            if(jsonObject.getJSONObject("status").getInt("code") == 2) {
                                Toast.makeText(getBaseContext(), "You have already rated this..!", Toast.LENGTH_LONG).show();
                            }
                            else if(val == 1){
                                // The "0" prefix lets an empty counter parse. For example, empty
                                // text becomes "0", which parses to 0 and shows 1, while "7"
                                // becomes "07", which parses to 7 and shows 8.
                                downvote_count.setText(""+(Integer.parseInt("0"+downvote_count.getText().toString())+1));
                                Toast.makeText(getBaseContext(), "Thanks for Down-Voting!", Toast.LENGTH_LONG).show();
                            }
                            else{
                                upvote_count.setText(""+(Integer.parseInt("0"+upvote_count.getText().toString())+1));
                                Toast.makeText(getBaseContext(), "Thanks for Up-Voting!", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Unlike post_message, an HTTP error here is only logged and no toast is
                        // shown.
                        Log.e(Utils.logcat, "Error in getJson:" + response.code() + " " + response.message());
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    nDialog.dismiss();
                    Log.e(Utils.logcat, "Response Error");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as update_rating but sends the comment text. On acceptance it bumps
     * comment_count and then calls post_message, so the progress dialog is shown a second time.
     */
    public void update_comment(String id, String comment){
        try {
            nDialog.show();
            RequestBody getid = RequestBody.create(MediaType.parse("text/plain"), id);
            RequestBody getval = RequestBody.create(MediaType.parse("text/plain"), comment);
            AppInterface appInterface = new GetRetrofit().getRetrofit("http://203.0.113.10/api/").create(AppInterface.class);
            Call<JsonObject> call = appInterface.post_comment(getid, getval);
            Log.e("get_url", call.request().url().toString());
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    nDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null) {
                        Log.e(Utils.logcat, response.body().toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Code 2 means a comment was already made on this message; any other
                            // code counts as accepted.
                            if(jsonObject.getJSONObject("status").getInt("code") == 2) {
                                Toast.makeText(getBaseContext(), "You have already commented on this message..!", Toast.LENGTH_LONG).show();
                            }
                            else{
                                comment_count.setText(""+(Integer.parseInt("0"+comment_count.getText().toString())+1));
                                Toast.makeText(getBaseContext(), "Thanks for posting the comment!", Toast.LENGTH_LONG).show();
                                // Reloads through show_score so entity, including the "comments"
                                // array the dialog reads, is replaced with the server's latest
                                // reply.
                                post_message();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(Utils.logcat, "Error in getJson:" + response.code() + " " + response.message());
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    nDialog.dismiss();
                    Log.e(Utils.logcat, "Response Error");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
