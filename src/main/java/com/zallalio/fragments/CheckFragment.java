/*
 * Lets the user type a message, submits it, and opens ResultActivity with the raw JSON reply. The
 * input box is refilled from the "nameKey" entry of the "MyPrefs" preferences both on creation and
 * on every resume. Pressing check with non-empty text removes that entry before sending, so a
 * later resume clears the box instead of restoring the old text. The Enter key triggers the same
 * check click, and the open view launches a fixed external package.
 */
package com.zallalio.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zallalio.R;
import com.zallalio.Utils;
import com.zallalio.activities.ResultActivity;
import com.zallalio.helper.AppInterface;
import com.zallalio.helper.GetRetrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckFragment extends Fragment {
    EditText search;
    TextView open;
    Button check;
    /**
     * Shown while the request runs and dismissed in both callbacks; it is cancelable by the user.
     */
    ProgressDialog nDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check, container, false);
        search = rootView.findViewById(R.id.search);
        open = rootView.findViewById(R.id.open);
        check = rootView.findViewById(R.id.check);

        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage("Checking..");
        nDialog.setTitle("Please wait!");
        nDialog.setIndeterminate(false);
        nDialog.setCancelable(true);

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // An empty string is the default, so the box starts blank when no text is stored.
        String get_text = sharedpreferences.getString("nameKey", "");
        search.setText(get_text);
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Acting only on ACTION_DOWN keeps the matching key-up from firing a second click.
                // Returning true consumes Enter, while false lets the EditText handle every other
                // key normally.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (i) {
                        case KeyEvent.KEYCODE_ENTER:
                            check.performClick();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getLaunchIntentForPackage returns null when that package has no launch
                    // activity. Any exception from starting it is caught and printed, so the tap
                    // then does nothing visible.
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                    startActivity(launchIntent);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input sends nothing and shows a toast.
                if(search.getText().length() == 0){
                    Toast.makeText(getContext(), "Nothing is there to check!", Toast.LENGTH_LONG).show();
                }
                else {
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.remove("nameKey");
                    // commit writes synchronously, so the key is already gone when onResume runs
                    // after ResultActivity closes.
                    editor.commit();
                    post_message();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every return to this fragment and overwrites whatever is typed with the stored
        // text, or with "" once check has removed it.
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String get_text = sharedpreferences.getString("nameKey", "");
        search.setText(get_text);
        super.onResume();
    }

    /**
     * Sends 2 and the typed text. On success it forwards the whole reply body as a string, which
     * ResultActivity parses in its onCreate.
     */
    public void post_message(){
        nDialog.show();
        AppInterface appInterface = new GetRetrofit().getRetrofit("http://203.0.113.10/api/").create(AppInterface.class);
        Call<JsonObject> call = appInterface.post_message(2, search.getText().toString());
        Log.e("get_url", call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                nDialog.dismiss();
                if(response.isSuccessful() && response.body() != null){
                    // Clearing the box before ResultActivity opens matches what onResume will show
                    // on return.
                    search.setText("");
                    Log.e(Utils.logcat, response.body().toString());
                    Toast.makeText(getContext(), "Thanks for posting the message!" , Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getActivity(),ResultActivity.class);
                    i.putExtra(ResultActivity.get_result, response.body().toString());
                    startActivity(i);
                }
                else {
                    Toast.makeText(getContext(), "Something is wrong! Please try again!" , Toast.LENGTH_LONG).show();
                    Log.e(Utils.logcat, "Error in getGenericJson:" + response.code() + " " + response.message());
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only logs a message; no toast is shown and the text stays in
                // the box.
                nDialog.dismiss();
                Log.e(Utils.logcat,"Some Error");
            }
        });
    }
}
