/*
 * A settings entry that stores one color as a persisted int and shows it as the background of an
 * image view in its own layout. setColor persists the value and calls notifyChanged so the entry
 * is rebound. onBindViewHolder then reads the value back through getColor, which falls back to
 * black when nothing is stored.
 */
package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.privenex.taflib.R;

public class ColorPreference extends Preference {
    public static String TAG = ColorPreference.class.getSimpleName();
    private static  int DEFAULT_COLOR =  Color.BLACK;

    public ColorPreference(Context context) {
        super(context);
        init();
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayoutResource(R.layout.ruic_preference_color);


    }

    public int getColor() {
        return getPersistedInt(DEFAULT_COLOR);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
            // This relies on the layout set in init holding a view with the id color_icon that is
            // an ImageView; otherwise the cast or the later call fails.
            ImageView iconView = (ImageView) holder.findViewById(R.id.color_icon);
            int color = getColor();

            iconView.setBackgroundColor(color);

    }

    public void setColor(int value) {
        // notifyChanged is what causes onBindViewHolder to run again, so the swatch shows the new
        // color.
        persistInt(value);
        notifyChanged();
    }
}
