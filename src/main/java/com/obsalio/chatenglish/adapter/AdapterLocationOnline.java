package com.obsalio.chatenglish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ItemClickListener;

import com.obsalio.chatenglish.R;

import java.util.List;
import java.util.Map;

/**
 * The country picker of the online filter. Row 0 is "All" with the total; row i is country i - 1
 * with its online count, or no count when there are no counts.
 */
public class AdapterLocationOnline extends RecyclerView.Adapter<AdapterLocationOnline.CountryViewHolder> {
    private final List<String> countries;
    private final List<String> codes;
    private final Map<String, Integer> counts;
    private final int total;
    private ItemClickListener countryClickListener;

    public AdapterLocationOnline(List<String> countries, List<String> codes, Map<String, Integer> counts, int total) {
        this.countries = countries;
        this.codes = codes;
        this.counts = counts;
        this.total = total;
    }

    public void setOnCountryClickListener(ItemClickListener listener) {
        this.countryClickListener = listener;
    }

    public String getCountryCode(int position) {
        return codes.get(position - 1);
    }

    public String getCountryName(int position) {
        return countries.get(position - 1);
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_online, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        Integer count = position == 0 ? Integer.valueOf(total) : counts == null ? null : counts.get(getCountryCode(position));
        holder.txtCountry.setText(position == 0 ? "All" : getCountryName(position));
        holder.txtCount.setText(count == null ? "" : String.valueOf(count));
        holder.itemView.setOnClickListener(v -> {
            if (countryClickListener != null) {
                countryClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return countries.size() + 1;
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        final TextView txtCountry;
        final TextView txtCount;

        CountryViewHolder(View itemView) {
            super(itemView);
            txtCountry = itemView.findViewById(R.id.txt_country_name);
            txtCount = itemView.findViewById(R.id.txt_country_count);
        }
    }
}
