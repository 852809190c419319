/*
 * Shows a dialog with a five-column grid of color swatches taken from AppSettings.colorPalette and
 * reports the tapped color to a listener. The constructor inflates the layout, creates the dialog
 * and shows it. ColorAdapter tints one swatch per palette index. On a tap it passes that palette
 * string to the listener as both the color and the friendly name, then dismisses the dialog stored
 * in the outer field.
 */
package com.app.terminal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ColorPickerDialog {
	/**
	 * Stored as a field so the adapter's click handler can dismiss it.
	 */
	androidx.appcompat.app.AlertDialog dialog;
	
	ColorPickerDialog(Context context, ColorSelectedListener listener) {
		View root = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sess_settings_color_dialog, null);
		// Converts 20 dp to pixels for the current screen density. The result is used as start and
		// end padding on the grid.
		final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
		RecyclerView rv = (RecyclerView)root.findViewById(R.id.list);
		rv.setPaddingRelative(padding, 0, padding, 0);
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setTitle("Color");
		builder.setView(root);
		dialog = builder.create();
		// With five columns, the 19 swatches fill three full rows and a fourth row of four.
		rv.setLayoutManager(new GridLayoutManager(context, 5));
		rv.setAdapter(new ColorAdapter(context, listener));
		dialog.show();
	}
	
	public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
		ColorSelectedListener listener;
		
		public ColorAdapter(Context context, ColorSelectedListener listener) {
			this.listener = listener;
		}
		
		@Override
		public int getItemCount() {
			// The item count is fixed at 19. AppSettings.colorPalette must hold at least this many
			// entries, and the random picks in the ad fragments assume the same count.
			return 19;
		}
		
		public class ColorViewHolder extends RecyclerView.ViewHolder {
			public View root, swatch;
			
			public ColorViewHolder(View root) {
				super(root);
				this.root = root;
				this.swatch = root.findViewById(R.id.swatch);
			}
			
			public View getSwatch() {
				return this.swatch;
			}
		}
		
		@Override
		public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.sess_settings_color_dialog_item, parent, false);
			// mutate() gives each swatch its own drawable state, so one item's color filter does
			// not tint the others that share the same resource.
			root.findViewById(R.id.swatch).setBackground(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.color_swatch, null).mutate());
			return new ColorViewHolder(root);
		}
		
		@Override
		public void onBindViewHolder(ColorViewHolder holder, int position) {
			// The position is copied into a final local so the click listener can capture it.
			final int p = position;
			holder.getSwatch().getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppSettings.colorPalette[p]), PorterDuff.Mode.SRC_IN));
			holder.root.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String color = AppSettings.colorPalette[p];
					listener.onColorSelected(color, color);
					dialog.dismiss();
				}
			});
		}
	}
	
	public interface ColorSelectedListener {
		public void onColorSelected(String color, String friendlyName);
	}
}
