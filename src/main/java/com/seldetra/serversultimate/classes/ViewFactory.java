/*
 * Builds Android widgets in code for settings-style screens: labelled two-column rows, section
 * headers, spinners, inflated buttons, and numeric or text edit fields. The row builders chain
 * together. createRow and createBoldValueRow make the value TextView with weight 0.40 and pass it
 * to a label builder, which adds a bold label with weight 0.60. Both label builders end in
 * createHorizontalRow, which places the label first and the value second. No method keeps state,
 * so every call makes fresh views from the given Context.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldetra.serversultimatepro.R;

public class ViewFactory {

    /**
     * The value view gets weight 0.40 here and createBoldLabelRow gives the label 0.60, so the two
     * weights together divide the row's width between label and value.
     */
    public LinearLayout createRow(Context mainclass, String label, String value) {
        TextView tv1 = createTextView(mainclass, value);
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.40f));

        return createBoldLabelRow(mainclass, label, tv1);
    }

    /**
     * Reads the "settings_themetype" preference, defaulting to "light". Unless it is exactly
     * "dark", both the caller's TextView and the new label get the AlertDialogCustom text
     * appearance. The passed-in view is changed in place, so that style replaces text attributes
     * the caller set earlier.
     */
    public LinearLayout createThemedBoldRow(Context mainclass, String label, TextView tv1) {
        if(!new PrefsStore(mainclass).getString("settings_themetype","light").equals("dark")) {
            tv1.setTextAppearance(mainclass, R.style.AlertDialogCustom);
        }

        // The label is set up the same way as in createBoldLabelRow: bold, full width, weight
        // 0.60.
        TextView tv0 = createTextView(mainclass, label);
        tv0.setTypeface(null, Typeface.BOLD);
        tv0.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.60f));

        if(!new PrefsStore(mainclass).getString("settings_themetype","light").equals("dark")) {
            tv0.setTextAppearance(mainclass, R.style.AlertDialogCustom);
        }

        // The label goes in first, so it sits on the left and the value on the right.
        return createHorizontalRow(mainclass, tv0, tv1);
    }

    public LinearLayout createVerticalLayout(Context mainclass) {
        LinearLayout l1 = new LinearLayout(mainclass);
        l1.setOrientation(LinearLayout.VERTICAL);
        return l1;
    }

    /**
     * Its layout params are LinearLayout params, full width and content height, so they match a
     * LinearLayout parent.
     */
    public RelativeLayout createRelativeLayout(Context mainclass) {
        RelativeLayout l1 = new RelativeLayout(mainclass);
        l1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return l1;
    }

    public ScrollView createScrollView(Context mainclass) {
        return new ScrollView(mainclass);
    }

    /**
     * A single space gives the view one line of text height, which makes a blank gap in a vertical
     * layout.
     */
    public TextView createSpacer(Context mainclass) {
        TextView txt = new TextView(mainclass);
        txt.setText(" ");
        return txt;
    }

    /**
     * The color is an ARGB int with alpha ff, so the text is fully opaque.
     */
    public TextView createErrorText(Context mainclass, String text){
        TextView txt = new TextView(mainclass);
        txt.setTextColor(0xffff0d00);
        txt.setText(text);
        return txt;
    }

    public TextView createSectionHeader(Context mainclass, String name) {
        // Uses the platform's list-separator style, so the header looks like a list section
        // divider without any colors or sizes set here.
        TextView txt1 = new TextView(mainclass, null, android.R.attr.listSeparatorTextViewStyle);

        // Below API level 14 the name is uppercased here, so "network" is shown as "NETWORK". From
        // 14 on, the name is shown exactly as passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            txt1.setText(name.toUpperCase());
        } else {
            txt1.setText(name);
        }

        return txt1;
    }

    /**
     * Same label as createThemedBoldRow but with no theme check, and the value view's own layout
     * params are left as the caller set them.
     */
    public LinearLayout createBoldLabelRow(Context mainclass, String label, TextView tv1) {
        TextView tv0 = createTextView(mainclass, label);
        tv0.setTypeface(null, Typeface.BOLD);
        tv0.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.60f));

        return createHorizontalRow(mainclass, tv0, tv1);
    }

    /**
     * label becomes the bold label on the left, and value becomes the value on
     * the right. Both then go through the theme check in createThemedBoldRow.
     */
    public LinearLayout createBoldValueRow(Context mainclass, String label, String value) {
        TextView tv1 = createTextView(mainclass, value);
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.40f));

        return createThemedBoldRow(mainclass, label, tv1);
    }

    public LinearLayout createHorizontalRow(Context mainclass, TextView tv1, TextView tv2) {
        LinearLayout l1 = new LinearLayout(mainclass);
        l1.setOrientation(LinearLayout.HORIZONTAL);
        // Full width and content height, so each row stretches across its parent and is only as
        // tall as its tallest child.
        l1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        l1.addView(tv1);
        l1.addView(tv2);

        return l1;
    }

    /**
     * Takes the button with id Button01 out of the part_button1 layout so it keeps that layout's
     * look. It gets RelativeLayout params with no rules, so the caller adds any positioning rules.
     */
    public Button createRelativeButton(Context mainclass) {

        LayoutInflater Inflater = LayoutInflater.from(mainclass);
        View hs = Inflater.inflate(R.layout.part_button1, null, false);
        Button btn1 = (Button) hs.findViewById(R.id.Button01);

        btn1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        return btn1;
    }

    /**
     * The array order is the item order, so a selected position maps straight to an index in list.
     */
    public Spinner createSpinner(Context mainclass, String[] list) {
        Spinner sp1 = new Spinner(mainclass);

        // Application of the Array to the Spinner
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(mainclass, android.R.layout.simple_spinner_item, list);
        // Items use the closed-spinner layout, and the open list uses the platform's drop-down
        // item layout.
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
        sp1.setAdapter(spinnerArrayAdapter);

        return sp1;
    }

    public TextView createTextView(Context mainclass, String text) {
        TextView txt1 = new TextView(mainclass);
        txt1.setText(text);
        return txt1;
    }

    /**
     * Same inflated button as createRelativeButton, but with LinearLayout weight 1.0, so it shares
     * the row's leftover width with other weighted views.
     */
    public Button createWeightedButton(Context mainclass) {
        LayoutInflater Inflater = LayoutInflater.from(mainclass);
        View hs = Inflater.inflate(R.layout.part_button1, null, false);
        Button btn1 = (Button) hs.findViewById(R.id.Button01);

        btn1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));

        return btn1;
    }

    /**
     * The key listener accepts only the digits 0 to 9, so no sign or decimal point can be typed. A
     * maxlength of 0 or less adds no length filter. The starting value is set before the listener,
     * so a negative value is still shown, for example "-5".
     */
    public EditText createNumberEdit(Context mainclass, int value, int maxlength) {
        EditText edittext = new EditText(mainclass);
        edittext.setText("" + value);
        edittext.setSingleLine();
        edittext.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        if (maxlength > 0) //true if set
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
        return edittext;
    }

    /**
     * The text is set before the filter is installed, so the starting value is never checked
     * against min and max.
     */
    public EditText createRangeIntEdit(Context mainclass, int value, int min, int max) {
        EditText edittext = new EditText(mainclass);
        edittext.setText("" + value);
        edittext.setSingleLine();
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // setFilters replaces all existing filters with the range filter, which rejects any edit
        // whose result does not parse as an int inside the bounds.
        edittext.setFilters(new InputFilter[]{new IntRangeFilter(min, max)});
        return edittext;
    }

    /**
     * The long version of createRangeIntEdit. As there, the starting value is set before the
     * filter and is not checked.
     */
    public EditText createRangeLongEdit(Context mainclass, long value, long min, long max) {
        EditText edittext = new EditText(mainclass);
        edittext.setText("" + value);
        edittext.setSingleLine();
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Alpha 255 makes the field's background drawable fully opaque.
        edittext.getBackground().setAlpha(255);
        edittext.setFilters(new InputFilter[]{ new LongRangeFilter(min, max)});
        return edittext;
    }

    /**
     * Concatenating with "" turns a null value into the text "null".
     */
    public EditText createEditText(Context mainclass, String value) {
        EditText et1 = new EditText(mainclass);
        et1.setText("" + value);
        et1.setSingleLine();
        et1.getBackground().setAlpha(255);
        return et1;
    }

    public EditText createMultilineEdit(Context mainclass, String value, int rows) {
        EditText et1 = new EditText(mainclass);
        et1.setText("" + value);
        // Top-left gravity makes text start in the upper corner instead of centred vertically in
        // the taller box.
        et1.setGravity(Gravity.TOP | Gravity.LEFT);
        // setLines fixes the height at rows lines, whatever the text length.
        et1.setLines(rows);
        et1.getBackground().setAlpha(255);
        return et1;
    }

    public CheckBox createCheckBox(Context mainclass, String name, boolean checked) {
        CheckBox cb1 = new CheckBox(mainclass);
        cb1.setText(name);
        cb1.setChecked(checked);
        return cb1;
    }

}
