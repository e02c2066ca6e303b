/*
 * Parses the stored recommend JSON once in onCreate, filters it, and gives the survivors to a
 * RecyclerView adapter. The adapter binds title, description and icon per row, and a click on a
 * row opens the store page. When nothing passes the filter, the recommend_empty view shows
 * instead.
 */
package com.jalrito.utilscommon.kts.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.kts.model.RecommendApp;
import com.jalrito.utilscommon.log.RecommendManager;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommended apps: every app of the recommend list that RecommendManager would offer (not this
 * app, not installed, not banned). A click opens the app's store page.
 */
public class RecommendAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_app);
        setupToolbar(getString(R.string.recommend_apps));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Assigned here before its first use below.
        prefs = new SettingsStore(this);
        List<RecommendApp> apps = new ArrayList<>();
        // Gson gives null for empty input, hence the null check; the default "[]" gives an empty
        // list.
        List<RecommendApp> all = new Gson().fromJson(prefs.getRecommendAppJson(),
                new TypeToken<ArrayList<RecommendApp>>() {
                }.getType());
        if (all != null) {
            for (RecommendApp app : all) {
                // The id is tested for null first because every later test uses it.
                // Boolean.TRUE.equals treats a missing bannedApp as not banned.
                if (app.getId() != null && !app.getId().equals(getPackageName())
                        && !RecommendManager.getInstance().isPackageInstalled(app.getId(), this)
                        && !Boolean.TRUE.equals(app.getBannedApp())) {
                    apps.add(app);
                }
            }
        }
        RecyclerView list = findViewById(R.id.recommend_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AppAdapter(apps));
        findViewById(R.id.recommend_empty).setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The store app's page, or the web store page where no store app is installed. */
    void openStorePage(String packageName) {
        try {
            // Throws ActivityNotFoundException when no app handles the market scheme, which leads
            // to the web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Holds the filtered list, which does not change after onCreate.
     */
    private class AppAdapter extends RecyclerView.Adapter<AppAdapter.Holder> {
        private final List<RecommendApp> apps;

        AppAdapter(List<RecommendApp> apps) {
            this.apps = apps;
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final TextView description;

            Holder(View view) {
                super(view);
                icon = view.findViewById(R.id.recommend_icon);
                title = view.findViewById(R.id.recommend_title);
                description = view.findViewById(R.id.recommend_description);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recommend_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final RecommendApp app = apps.get(position);
            holder.title.setText(app.getTitle());
            holder.description.setText(app.getDescription());
            if (app.getUrlIcon() != null) {
                // Glide loads the icon asynchronously; rows without an icon URL skip the load.
                Glide.with(holder.icon).load(app.getUrlIcon()).into(holder.icon);
            }
            // The lambda captures this row's app, so a recycled holder opens the page of whatever
            // it was last bound to.
            holder.itemView.setOnClickListener(v -> openStorePage(app.getId()));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }
}
