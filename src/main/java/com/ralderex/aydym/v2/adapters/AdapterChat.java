/*
 * Shows chat messages in a RecyclerView, giving each row one of two layouts depending on whether
 * the message was sent by the user. Only TEXT messages are filled in, and the time text comes from
 * one of two date getters depending on the current app language. Messages are added through
 * insertItem or insertItemToPosition, which notify the list, or replaced wholesale by setItems,
 * which does not. changeItem redraws a row found by list equality.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.Message;
import com.ralderex.aydym.v2.utils.Utils;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.List;

public class AdapterChat extends RecyclerView.Adapter {

    /**
     * getItemViewType returns only CHAT_ME or CHAT_YOU, and onCreateViewHolder inflates the "me"
     * layout for CHAT_ME and the "you" layout for any other value.
     */
    private final int CHAT_ME = 100;
    private final int CHAT_ME_IMAGE = 300;
    private final int CHAT_YOU = 200;
    private final int CHAT_YOU_IMAGE = 400;

    private List<Message> items = new ArrayList<>();

    private Context ctx;
    /**
     * Created on the first onCreateViewHolder call from the parent's context, then reused for
     * every later row.
     */
    private LayoutInflater layoutInflater;

    public AdapterChat(Context context) {
        ctx = context;
    }

    /**
     * Used for both row layouts, so item_chat_me and item_chat_you must each have views with the
     * ids text_content, text_time and lyt_parent.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView text_content;
        TextView text_time;
        View lyt_parent;

        ItemViewHolder(View v) {
            super(v);
            text_content = v.findViewById(R.id.text_content);
            text_time = v.findViewById(R.id.text_time);
            lyt_parent =  v.findViewById(R.id.lyt_parent);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder;
        if (viewType == CHAT_ME) {
            View v = layoutInflater.inflate(R.layout.item_chat_me, parent, false);
            viewHolder = new ItemViewHolder(v);
        }  else {
            View v = layoutInflater.inflate(R.layout.item_chat_you, parent, false);
            viewHolder = new ItemViewHolder(v);
        }

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            Message m = items.get(position);

            // Only messages whose type is TEXT (case ignored) are filled in; other rows have their
            // texts cleared. getType() must not be null.
            if(m.getType().equalsIgnoreCase("TEXT")) {
                ItemViewHolder _holder = (ItemViewHolder) holder;
                _holder.text_content.setText(m.getContent());
                // The language code "tk" shows getDate(); every other language, including Russian,
                // shows getDateRu().
                if(Lingver.getInstance().getLanguage().equalsIgnoreCase("tk")) {
                    _holder.text_time.setText(m.getDate());
                }else{
                    _holder.text_time.setText(m.getDateRu());
                }
            } else {
                ItemViewHolder _holder = (ItemViewHolder) holder;
                // Recycled holders keep the previous row's text, so non-text rows must be blanked
                // explicitly or they would show an older message.
                _holder.text_content.setText("");
                _holder.text_time.setText("");
            }

        }
    }

    @Override
    public int getItemCount() {
       return items.size();
    }

    // Return the view type of the item at position for the purposes of view recycling
    @Override
    public int getItemViewType(int position) {
        // The view type follows only isFromMe(); the message type plays no part in the layout
        // choice.
        Message item = items.get(position);
        if(item.isFromMe()) {
            return CHAT_ME;
        }
        return CHAT_YOU;
    }

    public void insertItem(Message item) {
        Utils.log("message: " + item.getType());
        items.add(item);
        // After add, the new item sits at size - 1; for example, with 5 items the new one is at
        // index 4 and that index is notified.
        notifyItemInserted(getItemCount() - 1);
    }

    public void insertItemToPosition(int pos, Message message) {
        // pos must be between 0 and the current size inclusive, or List.add throws
        // IndexOutOfBoundsException before any notification happens.
        items.add(pos, message);
        notifyItemInserted(pos);
    }

    public void setItems(List<Message> messages) {
        // Keeps the caller's list object itself, so later outside changes show through; no notify
        // call is made, so the caller must refresh the view.
        items = messages;
    }

    public void changeItem(Message message) {
        Utils.log("changed item: " + message.getType());
        // indexOf matches by equals(); if the message is not in the list, -1 is passed to
        // notifyItemChanged.
        notifyItemChanged(items.indexOf(message));
    }

}
