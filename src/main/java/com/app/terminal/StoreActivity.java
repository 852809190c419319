/*
 * Shows a store screen. The activity sets up a toolbar with an up arrow and attaches one
 * StoreFragment under the tag "store", reusing an existing fragment after recreation. The fragment
 * builds its dashboard tiles in onAttach, picks a tile view from each item's "type" extra, and
 * handles taps by calling Google Play Billing through BillingManager. A donate tap fetches in-app
 * product details, sorts them by price and lists them in a DonateDialog picker; the chosen product
 * is then bought, and an already-owned copy is consumed before a second attempt. The fragment is
 * BillingManager's ready listener from its onCreate to its onDestroy, and it refreshes its tiles
 * when billing reports ready.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.da.terminal.dashboard.DashboardContainerView;
import com.da.terminal.dashboard.DashboardItem;
import com.da.terminal.dashboard.DashboardSummary;
import com.da.terminal.dashboard.ExtraTile;
import com.da.terminal.dashboard.TileGroup;
import com.da.terminal.dashboard.TileView;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreActivity extends androidx.appcompat.app.AppCompatActivity {
	private Toolbar toolbar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);
		toolbar = this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getSupportActionBar is non-null here because the toolbar was just installed; the up
		// arrow reaches onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Looking the fragment up by tag first avoids stacking a second StoreFragment when the
		// activity is recreated, because the fragment manager restores the earlier one.
		fragment = (StoreFragment)this.getSupportFragmentManager().findFragmentByTag("store");
		if(fragment == null) {
			fragment = new StoreFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The fragment goes into the layout's R.id.content container under the tag "store",
			// which is the tag the lookup above searches for.
			transaction.replace(R.id.content, fragment, "store");
			transaction.commit();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Returning true lets the options menu be shown, although no menu items are inflated here.
		return true;
	}


	StoreFragment fragment;
	/**
	 * Dashboard of store tiles. Tile views are built in createTileView, taps arrive in
	 * onTileClick, and billing readiness arrives in onReady.
	 */
	public static class StoreFragment extends DashboardSummary implements BillingManager.ReadyListener {
		@Override
		public View createTileView(Context context, DashboardItem item) {
			// Items without a "type" extra get the base tile view; the one whose key is "name" is
			// also kept in nameView.
			String type = item.extras.getString("type");
			String key = item.extras.getString("key");

			if (TextUtils.isEmpty(type)) {
				View v = super.createTileView(context, item);
				if(key.equals("name"))
					nameView = v;
				return v;
			}

			TileView tile;
			// Each known type maps to a TileView subclass that differs only in its layout; an
			// unknown type falls back to the base tile.
			if(type.equals("boolean")) {
				tile = new BooleanSettingTile(context);
			}
			else if(type.equals("image")) {
				tile = new ImageSettingTile(context);
			}
			else if(type.equals("color")) {
				tile = new ColorSettingTile(context);
			}
			else
				return super.createTileView(context, item);

			// The keychain switch starts checked when restorePurchases returns 0. The
			// subscription's price is then fetched asynchronously to fill in the status line.
			if(key.equals("keychain")) {
				if(BillingManager.restorePurchases() == 0)
					((SwitchCompat)tile.findViewById(R.id.value)).setChecked(true);
				else
					((SwitchCompat)tile.findViewById(R.id.value)).setChecked(false);

				com.android.billingclient.api.SkuDetailsParams.Builder skuParams = com.android.billingclient.api.SkuDetailsParams.newBuilder();
				skuParams.setType("subs");
				skuParams.setSkusList(Arrays.asList("keychain"));
				BillingManager.querySkuDetails(skuParams.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
						// On code 0 the first detail's price becomes the status text: a price of
						// "$4.99" gives "$4.99 annually (Try 30 days)". The status view is made
						// visible, and its text is set directly because the tile has already been
						// bound.
						if(responseCode == 0) {
							item.status = skuDetailsList.get(0).getPrice()+" annually (Try 30 days)";
							((TextView)tile.findViewById(R.id.status)).setVisibility(View.VISIBLE);
							((TextView)tile.findViewById(R.id.status)).setText(item.status);
						}
					}
				});
			}

			Resources res = context.getResources();

			// An iconRes of 0 or less means the item has no icon, so the tile keeps its default.
			if(item.iconRes > 0)
				tile.setIconResource(item.iconRes, null);

			tile.setTitle(item.getTitle(res));
			tile.setStatus(item.getStatus(res));
			tile.setTile(item);

			if(tile instanceof BooleanSettingTile) {
				((SwitchCompat)tile.findViewById(R.id.value)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Any change to the keychain switch is overwritten with the state from
						// restorePurchases, so the switch always shows the purchase state. Buying
						// the subscription starts from onTileClick instead.
						if(key.equals("keychain"))
							buttonView.setChecked(BillingManager.restorePurchases()==0);
					}
				});

			}
			else if(tile instanceof ImageSettingTile) {
				// A weak reference lets the asynchronous image load finish without keeping the
				// tile's ImageView alive.
				final WeakReference<ImageView> imageRef = new WeakReference<ImageView>((ImageView)tile.findViewById(R.id.value));
						int protocolIcon = 0;
						// The protocol is compared without case: "RAW" picks the raw icon, "ssl"
						// the SSL icon, and any other value the SSH icon.
						String protocol = values.getAsString("protocol");
						if(protocol.equalsIgnoreCase("raw"))
							protocolIcon = R.drawable.ic_raw_24px;
						else if(protocol.equalsIgnoreCase("ssl"))
							protocolIcon = R.drawable.ic_ssl_24px;
						else
							protocolIcon = R.drawable.ic_ssh_24px;

				((ImageView)tile.findViewById(R.id.value)).setImageDrawable(new UriLevelDrawable(context, protocolIcon,
						Uri.parse(values.getAsString(key)==null?"":values.getAsString(key)),
						new UriLevelDrawable.LoadCallback() {
							@Override
							public void onLoaded(Drawable drawable) {
								// A loaded drawable replaces the image only when it is non-null
								// and the ImageView has not been collected.
								if (imageRef != null && drawable != null) {
									ImageView imageView = imageRef.get();
									if (imageView != null)
										imageView.setImageDrawable(drawable);
								}
							}
						}
				));
			}
			else if(tile instanceof ColorSettingTile) {
				// mutate() gives this tile its own drawable, so the color filter below does not
				// tint other swatches loaded from the same resource.
				Drawable bg = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.color_swatch, null).mutate();
				tile.findViewById(R.id.value).setBackground(bg);

				final String color = values.getAsString("color");
				// Color.parseColor reads strings such as "#FF0000" and throws on text it cannot
				// parse. SRC_IN paints that color inside the swatch's shape.
				tile.findViewById(R.id.value).getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
			}

			tile.setTile(item);

			return tile;
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The fragment keeps its own reference to the host activity's toolbar, which the
			// activity found in its layout.
			toolbar = getActivity().findViewById(R.id.toolbar);

			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clearing the static listener stops BillingManager from calling onReady on a
			// destroyed fragment.
			BillingManager.readyListener = null;
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}


		Toolbar toolbar;
		View nameView;
		ContentValues values;

		@Override
		public void onTileClick(View view) {
			// Every tap arrives on a TileContainerView, and the tile's "key" extra chooses the
			// action.
			DashboardItem tile = ((DashboardContainerView.TileContainerView)view).getTile();
			final String key = tile.extras.getString("key");
			if(key.equals("remove_ads")) {
			}
			else if(key.equals("donate")) {
				// The donate product IDs come from a string-array resource and are queried as
				// in-app products, not subscriptions.
				String skusList[] = getActivity().getResources().getStringArray(R.array.donate_skus);

				com.android.billingclient.api.SkuDetailsParams.Builder skuParams = com.android.billingclient.api.SkuDetailsParams.newBuilder();
				skuParams.setSkusList(Arrays.asList(skusList));
				skuParams.setType("inapp");
				BillingManager.querySkuDetails(skuParams.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
						if(responseCode == 0) {
							// The sort works on a copy, so the list handed to the callback is left
							// unchanged.
							final List<com.android.billingclient.api.SkuDetails> list = new ArrayList<com.android.billingclient.api.SkuDetails>(skuDetailsList);

							// Sort by price, cheapest first
							Collections.sort(list, new Comparator<com.android.billingclient.api.SkuDetails>() {
								public int compare(com.android.billingclient.api.SkuDetails p1, com.android.billingclient.api.SkuDetails p2) {
									// The micro-unit difference is reduced to its sign: 990000
									// against 1990000 gives -1000000, so signum returns -1. The
									// cast to int cannot overflow because only -1, 0 or 1 reaches
									// it.
									return (int)Math.signum(p1.getPriceAmountMicros()-p2.getPriceAmountMicros());
								}
							});

							// The price strings are kept in the same order as the sorted list, so
							// the picker index that comes back indexes straight into the list.
							List<String> stringList = new ArrayList<String>();
							for(com.android.billingclient.api.SkuDetails s : list)
								stringList.add(s.getPrice());

							// The dialog starts on index 0, the cheapest price, and passes null
							// for both neutral arguments, so no neutral button is added.
							new DonateDialog(StoreFragment.this.getActivity(), "Donate", 0, stringList.toArray(new String[0]), new DonateDialog.SelectionListener() {
								@Override
								public void onSelected(int index) {
									final String sku = list.get(index).getSku();
									// The purchase flow for the chosen product is launched only
									// after an in-app purchases query returns.
									BillingManager.queryPurchases("inapp", new BillingManager.PurchaseCallback() {
										@Override
										public void onPurchased(com.android.billingclient.api.Purchase.PurchasesResult result) {
											result.getPurchasesList();

											com.android.billingclient.api.BillingFlowParams.Builder flowParams_ = com.android.billingclient.api.BillingFlowParams.newBuilder();
											flowParams_.setSku(sku);
											flowParams_.setType("inapp");
											// flowParams is final so the retry after consumption
											// can launch exactly the same purchase.
											final com.android.billingclient.api.BillingFlowParams flowParams = flowParams_.build();

											BillingManager.purchase(StoreFragment.this.getActivity(),
													flowParams,
													new BillingManager.ResultCallback() {
														@Override
														public void onResult(int responseCode) {
															// Already owned: consume the existing purchase, then buy again
															if(responseCode == 7) {
																BillingManager.queryPurchases("inapp",
																		new BillingManager.PurchaseCallback() {
																			@Override
																			public void onPurchased(com.android.billingclient.api.Purchase.PurchasesResult result) {
																				// If no owned purchase matches the product ID, token
																				// stays null and the retry does not happen; when
																				// several match, the last one wins.
																				if(result.getResponseCode() == 0) {
																					String token = null;
																					for (com.android.billingclient.api.Purchase purchase : result.getPurchasesList()) {
																						if (purchase.getSku().equals(sku))
																							token = purchase.getPurchaseToken();
																					}
																					if(token != null) {
																						BillingManager.consumePurchase(token, new com.android.billingclient.api.ConsumeResponseListener() {
																							@Override
																							public void onConsumeResponse(int responseCode, String s) {
																								if (responseCode == 0) {
																									// Only a successful consume (code 0) leads to a
																									// second launch of the same flow; any other code
																									// shows the "Google Play unavailable." snackbar.
																									BillingManager.purchase(StoreFragment.this.getActivity(),
																											flowParams,
																											new BillingManager.ResultCallback() {
																												@Override
																												public void onResult(int responseCode) {
																													if (responseCode == 0) {
																													} else
																														Snackbar.make(StoreFragment.this.getView(), "Google Play unavailable.", Snackbar.LENGTH_LONG).show();
																												}
																											}
																									);
																								} else
																									Snackbar.make(StoreFragment.this.getView(), "Google Play unavailable.", Snackbar.LENGTH_LONG).show();
																							}
																						});
																					}
																				}
																			}
																		}
																);
															}
														}
													}
											);
										}
									});
								}
							}, null, null);
						}
						else
							Snackbar.make(StoreFragment.this.getView(), "Google Play unavailable.", Snackbar.LENGTH_LONG).show();
					}
				}
				);
			}
			else if(key.equals("keychain")) {
				// Tapping the keychain tile launches the "keychain" subscription purchase
				// directly, with no details query first.
				BillingManager.purchase(getActivity(),
						com.android.billingclient.api.BillingFlowParams.newBuilder().setSku("keychain").setType("subs").build(),
						new BillingManager.ResultCallback() {
							@Override
							public void onResult(int responseCode) {
								if (responseCode == 0) {
								} else {
									// When the purchase fails, the tile's switch is set back to
									// unchecked. The null check covers a tile whose layout has no
									// switch.
									SwitchCompat s = view.findViewById(R.id.value);
									if (s != null)
										s.setChecked(false);

									Snackbar.make(StoreFragment.this.getView(), "Google Play unavailable.", Snackbar.LENGTH_LONG).show();
								}
							}
						}
				);
			}
			else {
				// Any other tile with a switch flips it on tap; a tile without one does nothing.
				SwitchCompat s = view.findViewById(R.id.value);
				if (s != null)
					s.toggle();
			}
		}

		@Override
		public void onReady() {
			// Billing became ready after the tiles were drawn, so a refresh rebuilds them with
			// purchase state and prices.
			scheduleRefresh();
		}

		@Override
		public void onAttach(Context context) {
			// The categories are rebuilt on every attach from the context passed in, before the
			// base class handles the attach.
			addTiles(context);
			super.onAttach(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This fragment is BillingManager's ready listener until onDestroy clears it.
			BillingManager.readyListener = this;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		public void addTiles(Context context) {
			// LinkedHashMap keeps groups in insertion order and accepts the null title used as the
			// key here.
			Map<String, TileGroup> groupMap = new LinkedHashMap<>();

			TileGroup tileGroup = new TileGroup();
			tileGroup.title = null;

			DashboardItem dashboardItem = new DashboardItem();
			dashboardItem.title = context.getString(R.string.remove_ads);
			dashboardItem.status = context.getString(R.string.by_donating);
			dashboardItem.iconRes = R.drawable.ic_do_not_disturb_24dp;
			dashboardItem.extras = new Bundle();
			dashboardItem.extras.putString("key", "donate");
			tileGroup.addTile(dashboardItem);

			// The item already added to tileGroup is changed in place, so the group shows "Donate"
			// with the money icon when ads are not shown.
			if(!AppSettings.adsShown) {
				dashboardItem.title = "Donate";
				dashboardItem.status = null;
				dashboardItem.iconRes = R.drawable.ic_monetization_on_24dp;
			}

			// The "boolean" type makes createTileView give this item a switch tile, and its
			// "keychain" key chooses the subscription handling.
			dashboardItem = new DashboardItem();
			dashboardItem.title = "Public Key Authentication";
			dashboardItem.iconRes = R.drawable.ic_vpn_key_24px;
			dashboardItem.extras = new Bundle();
			dashboardItem.extras.putString("key", "keychain");
			dashboardItem.extras.putString("type", "boolean");

			groupMap.put((String) tileGroup.title, tileGroup);

			// A raw List lets an ExtraTile sit after the TileGroup values in the same category
			// list.
			List tileGroups = new ArrayList<>(groupMap.values());

			if(AppSettings.adsShown)
				tileGroups.add(new ExtraTile());

			setCategories(tileGroups);
		}




		/**
		 * The three tile classes differ only in the layout resource they return.
		 */
		class BooleanSettingTile extends TileView {
			public BooleanSettingTile(Context context) {
				super(context);
			}


			@Override
			public int getLayoutRes() {
				return R.layout.sess_settings_boolean_setting;
			};
		};


		class ImageSettingTile extends TileView {
			public ImageSettingTile(Context context) {
				super(context);
			}


			@Override
			public int getLayoutRes() {
				return R.layout.sess_settings_image_setting;
			};
		};


		class ColorSettingTile extends TileView {
			public ColorSettingTile(Context context) {
				super(context);
			}


			@Override
			public int getLayoutRes() {
				return R.layout.sess_settings_color_setting;
			};
		};
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen; all other items go to the default handling.
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}



	/**
	 * The constructor builds and shows a number-picker dialog; OK reports the picked index, and
	 * Cancel only closes the dialog.
	 */
	public static class DonateDialog {
		public interface SelectionListener {
			void onSelected(int which);
		}

		androidx.appcompat.app.AlertDialog dialog;

		DonateDialog(Context context, String title, int index, String[] items, final SelectionListener listener, String neutral, final DialogInterface.OnClickListener neutralListener) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.store_donate_dialog, null);
			NumberPicker picker = view.findViewById(R.id.number);
			// The minimum stays at the picker's default of 0, so three prices give the range 0 to
			// 2, each shown by its price string.
			picker.setMaxValue(items.length-1);
			picker.setDisplayedValues(items);
			// Turning off wrapping stops the wheel at the cheapest and the most expensive entry.
			picker.setWrapSelectorWheel(false);
			picker.setValue(index);

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setView(view);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index reported is the picker's value, which matches the position in the
					// items array.
					listener.onSelected(picker.getValue());
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// The neutral button is added only when a label and a listener are both given; its
			// click handler is set after show by DialogShowListener, so it is not passed to the
			// builder here.
			if (neutral != null && neutralListener != null) {
				builder.setNeutralButton(neutral, null);
			}

			dialog = builder.create();
			// An AlertDialog's buttons can only be fetched once the dialog is shown, so the
			// neutral handler is installed from an OnShowListener.
			dialog.setOnShowListener(new DialogShowListener(this, neutralListener));
			dialog.show();
		}
	}
}
