/*
 * All four views are looked up once in the constructor, so the layout must contain all four ids,
 * and the setters only change those views. The message and list keep the visibility the layout
 * gives them until they are set. The button is made visible only by MessageDialog.initButtons.
 */
package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * The app's dialog: a title, a message or a list, and one button. The button calls its listener
 * and leaves closing the dialog to it.
 */
public class CommonDialog extends Dialog {

    public interface OnButtonClickListener {
        void onClick();
    }

    protected final TextView titleText;
    protected final TextView messageText;
    protected final ListView listView;
    protected final Button positiveButton;

    public CommonDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_common);
        titleText = findViewById(R.id.dialog_title);
        messageText = findViewById(R.id.dialog_message);
        listView = findViewById(R.id.dialog_list);
        positiveButton = findViewById(R.id.dialog_button);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The text is not passed to super, so it goes to the layout's title view and not to the
        // window title.
        titleText.setText(title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    public void setItems(String[] items) {
        // Each string becomes one line of text; callers that need item clicks reach the list
        // through getListView.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        listView.setVisibility(View.VISIBLE);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Calling this again replaces both the text and the listener.
     */
    public void setPositiveButton(String text, final OnButtonClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    /**
     * A dialog with a message and a button row.
     */
    public static class MessageDialog extends CommonDialog {

        public MessageDialog(Context context) {
            super(context);
        }

        /**
         * Only this call shows the button, so a MessageDialog without it has no visible button
         * unless the layout shows it.
         */
        public void initButtons() {
            positiveButton.setVisibility(View.VISIBLE);
        }
    }
}
