package app.feeditem.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.donate.funds.search.R;

/** Tap and long-press listeners for a RecyclerView's rows, told the row's adapter position. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (clickListener != null)
                        clickListener.onItemClicked(ItemClickSupport.this.recyclerView, ItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v);
                });
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(ItemClickSupport.this.recyclerView, ItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The support of this RecyclerView, made on first use. */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
