/*
 * Shows a list of fixed hex colour strings. Each row is painted in its own colour with white text,
 * and the row matching the stored title colour gets a check mark. Tapping a row stores that colour
 * through SaveCurConfigure and closes the screen.
 */
package com.lanvomex.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.job.netsearch.R;
import com.lanvomex.datastore.SaveCurConfigure;

/**
 * Picks the title bar colour. MainActivity applies the stored colour when it resumes.
 */
public class ThemeActivity extends BaseActivity {
    /**
     * Every entry must be accepted by Color.parseColor, because getView parses the entry each time
     * a row is bound.
     */
    private static final String[] COLORS = {"#29242b", "#1e88e5", "#43a047", "#e53935", "#8e24aa"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        simpleInit();
        text_title.setText("主题");
        // Hides the top bar's setting, nlp and clean actions on this screen.
        findViewById(R.id.text_top_setting).setVisibility(View.GONE);
        findViewById(R.id.text_top_nlp).setVisibility(View.GONE);
        findViewById(R.id.text_top_clean).setVisibility(View.GONE);

        // Read once at creation. The comparison ignores case, so a stored "#1E88E5" still marks
        // the "#1e88e5" row.
        final String current = SaveCurConfigure.getTitleColor(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, COLORS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass builds or reuses the row, and this override then replaces its
                // text and colours. The cast holds because simple_list_item_1 is a single
                // TextView.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                String color = COLORS[position];
                tv.setBackgroundColor(Color.parseColor(color));
                tv.setTextColor(Color.WHITE);
                tv.setText(color.equalsIgnoreCase(current) ? color + "  ✓" : color);
                return tv;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            SaveCurConfigure.setTitleColor(this, COLORS[position]);
            finish();
        });
    }
}
