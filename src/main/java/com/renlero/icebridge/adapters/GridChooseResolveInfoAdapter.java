/*
 * Backs a RecyclerView grid of ResolveInfo entries with a single selection, held in
 * selectedPosition. Each holder gets one click listener in onCreateViewHolder; it reads the
 * holder's current position, moves the selection and rebinds the old and new rows.
 * onBindViewHolder loads the icon and label from the PackageManager and shows the selected row
 * activated and fully opaque. Callers learn the choice through getSelectedPosition.
 */
package com.renlero.icebridge.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renlero.icebridge.R;

import java.util.List;

/**
 * Grid of apps, icon and label each, of which exactly one is selected; the first at the start.
 * A tap selects an item; the others are dimmed.
 */
public class GridChooseResolveInfoAdapter
        extends RecyclerView.Adapter<GridChooseResolveInfoAdapter.ViewHolder> {
    private final Context context;
    private final List<ResolveInfo> resolveInfoList;
    /**
     * An index into resolveInfoList. It starts at 0 even for an empty list, so a caller has to
     * check the list size before using it.
     */
    private int selectedPosition = 0;

    public GridChooseResolveInfoAdapter(Context context, List<ResolveInfo> resolveInfoList) {
        this.context = context;
        this.resolveInfoList = resolveInfoList;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_grid_choose, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // Read at click time instead of captured at bind time, because holders are recycled
            // and items can move.
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION occurs while a holder is being removed or a layout is pending. A tap on
            // the item that is already selected changes nothing.
            if (position == RecyclerView.NO_POSITION || position == selectedPosition) {
                return;
            }
            int previous = selectedPosition;
            selectedPosition = position;
            // Only the two affected rows are rebound. For example, a move from 0 to 3 redraws row
            // 0 dimmed and row 3 opaque and leaves the other rows alone.
            notifyItemChanged(previous);
            notifyItemChanged(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo info = resolveInfoList.get(position);
        holder.icon.setImageDrawable(info.loadIcon(packageManager));
        holder.title.setText(info.loadLabel(packageManager));
        boolean selected = position == selectedPosition;
        holder.itemView.setActivated(selected);
        holder.itemView.setAlpha(selected ? 1f : 0.4f);
    }

    @Override
    public int getItemCount() {
        return resolveInfoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }
    }
}
