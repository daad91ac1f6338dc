/*
 * Shows a dialog for filtering chat partners by country, gender, level and maximum result count,
 * and hands the edited filter to a listener when Find succeeds. The constructor copies the
 * caller's filter, binds the views, draws the filter onto them and builds the dialog, which the
 * caller then opens with show(). Per-country counts come either from the online users passed in or
 * from an asynchronous GET request. Those counts, held in countryCounts and countryTotal, decide
 * what the country picker lists. Level is stored as 0 to 4 in the filter and shown as 1 to 5
 * stars.
 */
package com.obsalio.chatenglish.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.api.RequestQueueHolder;
import app.api.UserManager;
import app.util.AppLog;
import app.util.StringUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.adapter.AdapterLocationOnline;
import com.obsalio.chatenglish.model.FilterFriend;
import com.obsalio.chatenglish.model.PublicUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogFilterFriend implements View.OnClickListener {
    /**
     * Receives the dialog's own copy of the filter after Find parses the max result field.
     */
    public interface FilterListener {
        void onFilterApplied(FilterFriend filter);
    }

    /**
     * The filter argument must not be null, since its four getters are read here. Only the copy is
     * edited, so Cancel leaves the caller's object untouched. onlineUsers may be null or empty.
     */
    public DialogFilterFriend(final Context context, final FilterFriend filter, SparseArray<String> onlineUsers, FilterListener listener) {
        this.context = context;
        this.filter = new FilterFriend();
        this.filter.setGender(filter.getGender());
        this.filter.setLocation(filter.getLocation());
        this.filter.setLevel(filter.getLevel());
        this.filter.setMaxResult(filter.getMaxResult());
        // Indexed by level 0 to 4 in bindFilter and onRatingChanged.
        this.levelNames = context.getResources().getStringArray(R.array.levels);

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_filter, null);
        // Must run before setListeners and bindFilter, which both use the bound view fields.
        ButterKnife.bind(this, dialogView);
        this.setListeners();
        this.bindFilter();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(dialogView);
        // Created here but not shown; show() opens it.
        dialog = alertDialog.create();

        // Button click listeners
        btnCancel.setOnClickListener(v -> onCancel(v));
        btnFind.setOnClickListener(v -> onFind(listener, v));
        btnReset.setOnClickListener(v -> onReset(v));
        // Uses the given online users when there are any; otherwise asks the server for
        // per-country counts.
        loadCountryCounts(onlineUsers);
    }

    /**
     * Redraws every control from the current filter; called at construction and after reset.
     */
    private void bindFilter() {
        if (filter == null) {
            return;
        }
        // Country
        if (StringUtils.isBlank(filter.getLocation())) {
            txtCountry.setText("All");
        } else {
            // A negative index, meaning the code is not in the country table, leaves the label
            // text unchanged.
            int index = PublicUser.getIndexCountry(filter.getLocation());
            if (index >= 0) {
                txtCountry.setText(PublicUser.COUNTRY_NAME[index]);
            }
        }

        // Gender
        resetGenderColors();
        // getGender must be non-null; the empty string that reset stores falls through to All.
        if (filter.getGender().equalsIgnoreCase("male")) {
            selectGender(txtGenderMale);
        } else if (filter.getGender().equalsIgnoreCase("female")) {
            selectGender(txtGenderFemale);
        } else {
            selectGender(txtGenderAll);
        }

        // Level
        int level = filter.getLevel();
        // Clamps the level to 0..4 before use; for example level 2 shows 3 stars and
        // levelNames[2], and level 9 shows 5 stars.
        if (level < 0) {
            level = 0;
        }
        if (level > 4) {
            level = 4;
        }
        ratingBarLevel.setRating(level + 1);
        txtLevelSelect.setText(levelNames[level]);

        // Max result
        edtMaxResult.setText(String.valueOf(filter.getMaxResult()));
    }

    /**
     * With non-empty online users the counts are built at once; otherwise they arrive later, and
     * until then countryCounts stays null.
     */
    private void loadCountryCounts(SparseArray<String> onlineUsers) {
        if (onlineUsers != null && onlineUsers.size() > 0) {
            // Count the locations of the given online users
            countryTotal = onlineUsers.size();
            countryCounts = new HashMap<>();
            for (int i = 0; i < countryTotal; i++) {
                int key = onlineUsers.keyAt(i);
                String location = onlineUsers.get(key).toUpperCase().trim();
                int total = 0;
                if (countryCounts.containsKey(location)) {
                    total = countryCounts.get(location);

                }
                total++;
                countryCounts.put(location, total);
            }
        } else {
            // Errors are ignored, so a failed request leaves countryCounts null and the picker
            // lists every country.
            StringRequest request = new StringRequest(Request.Method.GET, "https://api.service.example/chat-english/online_country", response -> {
                parseCountryCounts(response);
            }, error -> {

            }){
                // The login token is read when the request is sent, not when the dialog is built.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json; charset=UTF-8");
                    params.put("authorization", UserManager.getInstance(context).getLoginData().getToken());
                    return params;
                }
            };
            RequestQueueHolder.getRequestQueue(context).add(request);
        }
    }

    private void setListeners() {
        txtGenderAll.setOnClickListener(this);
        txtGenderMale.setOnClickListener(this);
        txtGenderFemale.setOnClickListener(this);
        txtCountry.setOnClickListener(this);
        ratingBarLevel.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            onRatingChanged(ratingBar, rating, fromUser);
        });
    }

    /**
     * Expects {"data":[{"location":...},...]}. Text up to the first underscore is dropped, so
     * "a_vn" counts as "VN". Blank locations are skipped, but countryTotal is still the full array
     * length. A JSON error after the map is replaced keeps whatever counts were added before it.
     */
    private void parseCountryCounts(String response) {
        try {
            JSONObject object = new JSONObject(response);
            AppLog.logInfo("DialogFilter", "RES:" + response);
            if (object.has("data")) {
                JSONArray array = object.getJSONArray("data");
                if (array != null) {
                    countryTotal = array.length();
                    countryCounts = new HashMap<>();
                    for (int i = 0; i < countryTotal; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String location = obj.getString("location");
                        if (!StringUtils.isBlank(location)) {
                            int index = location.indexOf("_");
                            if (index >= 0) {
                                location = location.substring(index + 1);
                            }
                            location = location.toUpperCase().trim();
                            int total = 0;
                            if (countryCounts.containsKey(location)) {
                                total = countryCounts.get(location);
                            } else {
                                AppLog.logInfo("DialogFilter", "Location:" + location);
                            }
                            total++;
                            countryCounts.put(location, total);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Snaps the star value down to a whole number from 1 to 5, for example 3.5 becomes 3, and
     * stores it in the filter as level 2.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        int level = (int) rating;
        if (level < 1)
            level = 1;
        else if (level > 5)
            level = 5;
        ratingBar.setRating(level);
        txtLevelSelect.setText(levelNames[level - 1]);
        filter.setLevel(level - 1);
    }

    private void onCancel(View v) {
        dialog.dismiss();
    }

    /**
     * A blank field means 0. Text that does not parse, such as "abc" or a number past the int
     * range, shows an error and keeps the dialog open without calling the listener.
     */
    private void onFind(FilterListener listener, View v) {
        String max = edtMaxResult.getText().toString();
        try {
            if (StringUtils.isBlank(max)) {
                filter.setMaxResult(0);
            } else {
                int maxResult = Integer.parseInt(max);
                filter.setMaxResult(maxResult);
            }
            listener.onFilterApplied(this.filter);
            dialog.dismiss();
        }
        catch (NumberFormatException e) {
            inputMaxResult.setError("Please enter valid argument");
        }
    }

    /**
     * Only resets and redraws; the dialog stays open and the listener is not called.
     */
    private void onReset(View v) {
        resetFilter();
    }

    /**
     * Position 0 is the All row and clears the location. The dialog parameter is the picker, so
     * only the picker closes.
     */
    private void onCountrySelected(final AdapterLocationOnline adapter, final Dialog dialog, int position) {
        if (position == 0) {
            filter.setLocation("");
            txtCountry.setText("All");
        } else {
            filter.setLocation(adapter.getCountryCode(position));
            txtCountry.setText(adapter.getCountryName(position));
        }
        dialog.dismiss();
    }

    /**
     * Changes colours only; callers set the filter's gender themselves.
     */
    private void selectGender(final TextView txtGender) {
        this.resetGenderColors();
        txtGender.setTextColor(context.getResources().getColor(R.color.white));
        txtGender.setBackgroundColor(context.getResources().getColor(R.color.chat_primary_color));
    }

    private void resetGenderColors() {
        txtGenderAll.setTextColor(context.getResources().getColor(R.color.black));
        txtGenderMale.setTextColor(context.getResources().getColor(R.color.black));
        txtGenderFemale.setTextColor(context.getResources().getColor(R.color.black));
        txtGenderAll.setBackgroundColor(context.getResources().getColor(R.color.white));
        txtGenderMale.setBackgroundColor(context.getResources().getColor(R.color.white));
        txtGenderFemale.setBackgroundColor(context.getResources().getColor(R.color.white));
    }

    /**
     * Empty location and gender mean All; level 0 is the first level and max result 0 is shown as
     * "0".
     */
    private void resetFilter() {
        filter.setLocation("");
        filter.setMaxResult(0);
        filter.setLevel(0);
        filter.setGender("");
        this.bindFilter();
    }

    /**
     * With counts, only codes that have users are listed, most users first. Collections.sort is
     * stable, so ties keep table order: table [DE, JP, US, VN] with {US=5, VN=2, JP=5} gives [JP,
     * US, VN]. Without counts, every code is listed in table order. Counted codes missing from the
     * table are never shown.
     */
    private void showCountryPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_country_list_online, null);
        builder.setView(v);
        RecyclerView recycler = v.findViewById(R.id.recycler_country);

        // Counts
        List<String> codeCountries = new ArrayList<>();
        if (countryCounts != null) {
            for (final String item: PublicUser.COUNTRY_CODE) {
                if (countryCounts.containsKey(item)) {
                    codeCountries.add(item);
                }
            }
            // Sort
            Collections.sort(codeCountries, (o1, o2) -> compareCounts(o1, o2));
        } else {
            codeCountries.addAll(Arrays.asList(PublicUser.COUNTRY_CODE));
        }

        List<String> countries = new ArrayList<>();
        for (final String item: codeCountries) {
            int index = PublicUser.getIndexCountry(item);
            // Builds names in the same order as codeCountries, so the adapter can use one position
            // for both lists.
            countries.add(PublicUser.COUNTRY_NAME[index]);
        }

        // Adapter
        final AdapterLocationOnline adapter = new AdapterLocationOnline(countries, codeCountries, countryCounts, countryTotal);
        recycler.setAdapter(adapter);
        final AlertDialog dialog = builder.create();
        adapter.setOnCountryClickListener(position -> onCountrySelected(adapter, dialog, position));
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Gender clicks update both the highlight and the filter; "" stands for all genders.
        switch (v.getId()) {
            case R.id.txt_country_filter:
                this.showCountryPicker();
                break;
            case R.id.txt_gender_all:
                this.selectGender(txtGenderAll);
                filter.setGender("");
                break;
            case R.id.txt_gender_male:
                this.selectGender(txtGenderMale);
                filter.setGender("male");
                break;
            case R.id.txt_gender_female:
                this.selectGender(txtGenderFemale);
                filter.setGender("female");
                break;
            default:
                break;
        }
    }

    @BindView(R.id.txt_country_filter)
    TextView txtCountry;
    @BindView(R.id.txt_gender_all)
    TextView txtGenderAll;
    @BindView(R.id.txt_gender_male)
    TextView txtGenderMale;
    @BindView(R.id.txt_gender_female)
    TextView txtGenderFemale;
    @BindView(R.id.rating_level_filter)
    RatingBar ratingBarLevel;
    @BindView(R.id.txt_level_set_filter)
    TextView txtLevelSelect;
    @BindView(R.id.edt_max_result)
    TextInputEditText edtMaxResult;
    @BindView(R.id.input_max_result)
    TextInputLayout inputMaxResult;
    @BindView(R.id.btn_cancel)
    View btnCancel;
    @BindView(R.id.btn_find)
    View btnFind;
    @BindView(R.id.btn_reset)
    View btnReset;

    /**
     * The filter dialog itself, distinct from the short-lived country picker dialog.
     */
    private final Dialog dialog;
    private final Context context;
    private final FilterFriend filter;
    private final String[] levelNames;
    /**
     * Number of users or rows counted, passed to the picker adapter along with the per-country
     * counts.
     */
    private int countryTotal = 0;
    /**
     * Uppercase country code to user count; null until counts are loaded.
     */
    private Map<String, Integer> countryCounts;



    public void show() {
        dialog.show();
    }

    /**
     * Orders by count, largest first. Both keys must be in countryCounts or unboxing fails;
     * showCountryPicker sorts only codes it has checked.
     */
    private int compareCounts(String o1, String o2) {
        int total1 = countryCounts.get(o1);
        int total2 = countryCounts.get(o2);
        if (total1 > total2) {
            return -1;
        } else if (total1 == total2) {
            return 0;
        } else {
            return 1;
        }
    }
}
