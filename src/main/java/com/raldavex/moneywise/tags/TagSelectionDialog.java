/*
 * Shows every stored tag as a check box, sorted by name without regard to case, and keeps a
 * working set of checked ids that each box updates as it is toggled. The add row inserts a new tag
 * into the tags table and appends it already checked. OK passes the working set to the listener,
 * while Cancel closes without telling it. In single-choice mode, checking one box unchecks all the
 * others, and their own listeners then drop their ids from the set.
 */
package com.raldavex.moneywise.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.AppType;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.db.DataBase;

import java.util.HashSet;
import java.util.Set;

/**
 * The stored tags with check boxes and a field to add a new tag; OK reports the checked tag ids.
 * selectOnly hides the field for adding a tag; singleChoice lets only one tag be checked at a time.
 */
public class TagSelectionDialog extends AppCompatDialog {

    private final Set<Integer> selected;
    private final OnTagsUpdatedListener listener;
    private final boolean selectOnly;
    private final boolean singleChoice;
    /**
     * Holds only the check boxes made by addCheckBox, which the single-choice loop casts to
     * CheckBox and the free-limit check counts.
     */
    private LinearLayout list;

    public TagSelectionDialog(Context ctx, Set<Integer> selected, OnTagsUpdatedListener listener,
                              boolean selectOnly, boolean singleChoice) {
        super(ctx);
        // A copy, so toggling boxes never changes the caller's set; only OK hands this set over.
        this.selected = new HashSet<>(selected);
        this.listener = listener;
        this.selectOnly = selectOnly;
        this.singleChoice = singleChoice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_selection_dialog);
        setTitle(R.string.tag_dialog_title);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        list = findViewById(R.id.tag_list);
        EditText nameField = findViewById(R.id.new_tag_name);
        // With selectOnly the whole add row is gone, so no tag can be created from this dialog.
        findViewById(R.id.new_tag_row).setVisibility(selectOnly ? View.GONE : View.VISIBLE);

        DataBase db = new DataBase(getContext());
        try (Cursor c = db.getReadableDatabase().query("tags", new String[]{"_id", "name"}, null, null, null, null,
                "name COLLATE NOCASE")) {
            while (c.moveToNext())
                addCheckBox(c.getInt(0), c.getString(1));
        } finally {
            db.close();
        }

        findViewById(R.id.add_tag_btn).setOnClickListener(v -> addTag(nameField));
        findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        findViewById(R.id.ok_btn).setOnClickListener(v -> {
            listener.onUpdate(selected);
            dismiss();
        });
    }

    private CheckBox addCheckBox(int id, String name) {
        CheckBox box = new CheckBox(getContext());
        box.setText(name);
        box.setChecked(selected.contains(id));
        box.setOnCheckedChangeListener((b, checked) -> {
            // Unchecking the other boxes fires their listeners, which remove their ids before this
            // box adds its own, leaving exactly one id in single-choice mode.
            if (checked && singleChoice) {
                for (int i = 0; i < list.getChildCount(); i++)
                    if (list.getChildAt(i) != b)
                        ((CheckBox) list.getChildAt(i)).setChecked(false);
            }
            if (checked)
                selected.add(id);
            else
                selected.remove(id);
        });
        list.addView(box);
        return box;
    }

    /** Stores a tag with the typed name and checks it. */
    private void addTag(EditText nameField) {
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError(getContext().getString(R.string.tag_name_empty));
            return;
        }
        // The box count is the stored tags plus those added while the dialog is open, and it is
        // checked before the insert.
        if (AppType.isFree() && list.getChildCount() >= AppType.MAX_TAGS_IN_FREE) {
            AppType.showLimitationsDialog(getContext(), getContext().getString(R.string.limitations_tags)
                    .replace("NUMBER", String.valueOf(AppType.MAX_TAGS_IN_FREE)));
            return;
        }
        ContentValues v = new ContentValues();
        v.put("name", name);
        DataBase db = new DataBase(getContext());
        // The row id returned by insert becomes the new box's id.
        int id = (int) db.getWritableDatabase().insert("tags", null, v);
        db.close();
        // setChecked(true) runs the box's listener, so the new id enters the set and, in
        // single-choice mode, the other boxes are unchecked.
        addCheckBox(id, name).setChecked(true);
        nameField.setText("");
    }
}
