/*
 * Lists the fonts from FontScanner.listFonts() as rows that show each font's name in its own
 * typeface, with a radio button checked for the font whose path equals currentFont. A row tap only
 * passes its adapter position to the listener. selectFont records the new path, and refresh
 * rebinds the rows so that the check mark moves.
 */
package com.jalrito.screenrecorder.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.tool.FontScanner;

import java.util.List;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    private OnFontSelectedListener listener;
    private String currentFont;

    /**
     * Scanned once, when the adapter is created; the positions from clicks and getItemId index
     * into this list.
     */
    private List<FontScanner.FontInfo> fonts = FontScanner.listFonts();


    public class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView fontName;

        public RadioButton radioButton;

        public FontViewHolder(View view) {
            super(view);

            fontName = view.findViewById(R.id.fileName);
            radioButton = view.findViewById(R.id.current);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) return;
            listener.onFontSelected(getAdapterPosition());
        }
    }


    public interface OnFontSelectedListener {
        void onFontSelected(int position);
    }


    public FontAdapter(Context context, String current, OnFontSelectedListener listener) {
        this.currentFont = current;
        this.listener = listener;


    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public String getCurrentFont() {
        return this.currentFont;
    }

    @Override
    public void onBindViewHolder(FontViewHolder viewHolder, int position) {
        viewHolder.fontName.setTypeface(fonts.get(position).getTypeface());
        viewHolder.fontName.setText(fonts.get(position).getName());
        // findViewById returns null when the item layout has no view with that id, and then only
        // the styled name is shown.
        if (viewHolder.radioButton != null) {

            // Matching is by path, so currentFont must hold a font file path and not a display
            // name.
            viewHolder.radioButton.setChecked(fonts.get(position).getPath().equals(currentFont));
        }
    }



    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_font_item, parent, false);

        return new FontViewHolder(view);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void selectFont(int position) {
        // Stores only the path; rows keep their old check mark until refresh() rebinds them.
        currentFont=fonts.get(position).getPath();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
