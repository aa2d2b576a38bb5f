/*
 * Builds a dialog with a vertical list of tappable titles, each followed by a one-pixel black
 * rule. Tapping a title reports its index and item to the caller's listener and closes the dialog.
 * The constructor lays out all rows at once from the given list, and createListItem wires each
 * row's click handler.
 */
package com.calvavik.client.business.task.template.lbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.ui.adapter.Item;
import com.calvavik.client.framework.ui.dialog.CustomDialog;

import java.util.List;

public final class LBSDialog extends CustomDialog {

    /**
     * Carries only the title shown for one row.
     */
    public static final class ListItem implements Item {
        private String title;

        public ListItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * Receives the zero-based position of the tapped row in the list given to the constructor,
     * along with its item.
     */
    public interface OnListItemClick {
        void onClick(int index, ListItem item);
    }

    @SuppressWarnings("deprecation")
    public LBSDialog(final Activity activity, List<ListItem> items,
            final OnListItemClick onListItemClick) {
        super(activity);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        // One params object is shared by every row: full width, wrapped height, centred, with 20
        // pixel margins above and below.
        android.widget.TableRow.LayoutParams lp = new android.widget.TableRow.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = 20;
        lp.bottomMargin = 20;
        for (int i = 0; i < items.size(); i++) {
            final ListItem item = items.get(i);
            TextView listItem = createListItem(activity, i, item,
                    onListItemClick);
            container.addView(listItem, lp);
            // The separator is added after every row, including the last, so the list ends with a
            // rule.
            TextView seperator = new TextView(activity);
            seperator.setBackgroundColor(Color.BLACK);
            seperator.setHeight(1);
            container.addView(seperator);
        }
        this.setContentView(container);
        // Integer math sets the window to a third of the screen width, for example 1080 * 1 / 3 =
        // 360 pixels.
        this.setWindowWidth(Environments.getInstance().getScreenWidth() * 1
                / 3);
    }

    private TextView createListItem(Context context, final int index,
            final ListItem item, final OnListItemClick onListItemClick) {
        TextView textView = new TextView(context);
        textView.setText(item.getTitle());
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener a tap does nothing and the dialog stays open.
                if (onListItemClick != null) {
                    onListItemClick.onClick(index, item);
                    dismiss();
                }
            }
        });
        return textView;
    }
}
