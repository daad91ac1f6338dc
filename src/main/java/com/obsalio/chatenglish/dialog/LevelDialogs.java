/*
 * Shows two level pickers that share one layout, where one to five whole stars map to level index
 * 0 to 4 in the levels string array. One sends the chosen level to the server through UserManager
 * and marks the level as set in SettingPrefs only on success. The other starts from a given level
 * and just reports the chosen level's name to a listener. Both keep the label under the stars in
 * step with the rating.
 */
package com.obsalio.chatenglish.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.api.UserManager;
import app.callbacks.ResponseCallback;
import app.prefs.SettingPrefs;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.PublicUser;

public class LevelDialogs {
    public static void showLevelDialog(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View dialogLevel = LayoutInflater.from(context).inflate(R.layout.dialog_setting_level,
                null);
        alertDialog.setView(dialogLevel);

        final Dialog dialog = alertDialog.create();
        final RatingBar rating = dialogLevel.findViewById(R.id.rating_level);
        final TextView levelSet = dialogLevel.findViewById(R.id.txt_level_set);
        final String[] levels = context.getResources().getStringArray(R.array.levels);
        // Clamps to whole stars from 1 to 5, so 0 becomes 1 and 2.5 becomes 2, then shows the
        // matching name.
        rating.setOnRatingBarChangeListener((ratingBar, stars, fromUser) -> {
            int level = (int)stars;
            if (level < 1) {
                level = 1;
            } else if (level > 5) {
                level = 5;
            }
            ratingBar.setRating(level);
            levelSet.setText(levels[level - 1]);
        });

        dialogLevel.findViewById(R.id.btn_submit_level).setOnClickListener(v -> {
            // Sends stars minus one, so 3 stars saves level 2; if the user never touches the bar,
            // the layout's starting rating is used.
            UserManager.getInstance(context).updateLevel(context, (int)rating.getRating() - 1, new ResponseCallback<PublicUser>() {
                @Override
                public void onError(ApiResponse.ResponseError error) {
                    // Toast and dismiss run in a server callback, so any exception they throw is
                    // caught and logged rather than raised.
                    try {
                        Toast.makeText(context, "Update failed, try again later", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(PublicUser data) {
                    // Runs only on success, so a failed update leaves the level unmarked.
                    SettingPrefs.getInstance(context).setSettingLevel(true);
                    try {
                        Toast.makeText(context, "Update success", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        });
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the level's display name, not its index.
     */
    public interface LevelListener {
        void onLevelSelected(String level);
    }

    /**
     * preLevel is a 0-based level; labels above index 4 are capped, so preLevel 6 shows levels[4].
     */
    public static void showPresetLevelDialog(final Context context, int preLevel, final LevelListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View dialogLevel = LayoutInflater.from(context).inflate(R.layout.dialog_setting_level, null);
        alertDialog.setView(dialogLevel);

        final Dialog dialog = alertDialog.create();
        final RatingBar rating = dialogLevel.findViewById(R.id.rating_level);
        final TextView levelSet = dialogLevel.findViewById(R.id.txt_level_set);
        String[] levels = context.getResources().getStringArray(R.array.levels);

        rating.setRating(preLevel + 1);
        levelSet.setText(levels[preLevel > 4 ? 4 : preLevel]);

        // Rating Listener
        rating.setOnRatingBarChangeListener((ratingBar, stars, fromUser) -> {
            int level = (int)stars;
            if (level < 1) {
                level = 1;
            } else if (level > 5) {
                level = 5;
            }
            ratingBar.setRating(level);
            levelSet.setText(levels[level - 1]);
        });

        dialogLevel.findViewById(R.id.btn_submit_level).setOnClickListener(v -> {
            // Converts stars back to an index, so 5 stars picks levels[4].
            int level = (int)rating.getRating() - 1;
            listener.onLevelSelected(levels[level]);
            dialog.dismiss();
        });
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
