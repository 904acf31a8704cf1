// Stand-in for the bottom-sheet menu view of an unserved library: lists a menu's items, disabled ones greyed.
package g.i.a.d;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/** A vertical list of a menu resource's visible items; a tap on an enabled one calls the listener. */
public class d_2 extends LinearLayout {
    /** How the items are laid out. */
    public enum c_2 { LIST }

    /** Told which item was tapped. */
    public interface d_3 {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 mode, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
        if (title != null)
            addView(row(title, true));
    }

    /** Lists the items of the menu resource; the ones in disabledIds are greyed and do nothing. */
    public void g(int menuRes, List<Integer> disabledIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            boolean enabled = !disabledIds.contains(item.getItemId());
            TextView row = row(item.getTitle(), enabled);
            if (enabled)
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text, boolean enabled) {
        TextView row = new TextView(getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextSize(16);
        row.setText(text);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setEnabled(enabled);
        if (!enabled)
            row.setAlpha(0.38f);
        return row;
    }
}
