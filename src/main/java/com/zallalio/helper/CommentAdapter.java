/*
 * Binds a JSON array of comment objects to a RecyclerView, one TextView row per array element,
 * each row showing that element's comment field.
 */
package com.zallalio.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallalio.R;

import org.json.JSONArray;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    Context context;
    JSONArray data;

    public CommentAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires item_comment's root view to be a TextView; attachToRoot is false
        // because the RecyclerView attaches the row itself.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // optString returns an empty string when the comment key is missing, rather than throwing.
        holder.text.setText(data.optJSONObject(position).optString("comment"));
    }

    @Override
    public int getItemCount() {
        // The count is read straight from the array, so the array must not change without
        // notifying the adapter.
        return data.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
