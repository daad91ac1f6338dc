package com.obsalio.chatenglish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.api.UserManager;
import app.api.UserRelation;
import app.api2.BlockUserApi;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.model.PublicUser;

import java.util.ArrayList;

/**
 * The "Blocked People" list: one row per blocked user with an unblock button. Only a successful
 * server call removes the user here and from the local block list.
 */
public class AdapterIgnore extends ArrayAdapter<PublicUser> {
    private final String token;

    public AdapterIgnore(Context context, ArrayList<PublicUser> blockedUsers, String token) {
        super(context, R.layout.item_ignore, blockedUsers);
        this.token = token;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_ignore, parent, false);
        PublicUser user = getItem(position);
        ((TextView) view.findViewById(R.id.txt_name)).setText(user.displayName);
        view.findViewById(R.id.btn_unblock).setOnClickListener(v -> unblock(user));
        return view;
    }

    private void unblock(PublicUser user) {
        Context context = getContext();
        BlockUserApi.unblockUser(context, token, user.id, response -> {
            UserRelation.create(context).removeBlock(UserManager.getInstance(context).getLoginData().getUser().id, user);
            remove(user);
            Toast.makeText(context, "Unblock success", Toast.LENGTH_SHORT).show();
        }, error -> Toast.makeText(context, "Unblock failed, try again later", Toast.LENGTH_SHORT).show());
    }
}
