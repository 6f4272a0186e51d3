/*
 * Shows a user's product packages on a set-top box page: purchased packages fill one grid, and the
 * upgrade prices allowed for the focused purchased package fill a second grid. updateDisplay takes
 * the first content item from the data provider, initPackagePrices sorts its packages into
 * purchased and unpurchased lists and links each price back to its package, and showMeals fills
 * both grids. Moving focus across the purchased grid rebuilds the upgrade grid through
 * getUpgradepackageList, which reads item_24, so updateDisplay must have run first. Both adapters
 * inflate the same item layout, load a poster from the package's poster directory and fall back to
 * a gradient background.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.pay.PayResultManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_24;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommonFragment_24 extends SuperCommonBaseFragment {
	public static final String TAG = CommonFragment_24.class.getSimpleName();
	private SelectorRelativeLayout mSelector;
	protected static final int NO_RES_CHANGE = -1;
	private WeightGridLayout grid_purchased;
    private WeightGridLayout gridLayout;
    ThemeManager.Theme theme = ThemeManager.mainTheme;

	/**
	 * Rebuilt on each initPackagePrices call; every price in these lists has its item field
	 * pointing at its owning package.
	 */
	List<ResponsePackageidList.Price> priceList;
    List<ResponsePackageidList.Price> noPurchasedpriceList;
    List<ResponsePackageidList.Price> purchasedpriceList;
    List<ResponsePackageidList.ProductPackage> purchasedPackageList;


    private int[] bgRes_big = new int[]{R.drawable.meal_bg_big_1,
            R.drawable.meal_bg_big_2,R.drawable.meal_bg_big_3,R.drawable.meal_bg_big_4,R.drawable.meal_bg_big_5};

	boolean order_single;
	boolean isVip;
	private TextView no_data;

    private Bitmap[] bitmapQRCode;
    private long[] bitmapQRCodeTime;
    private PayResultManager payResultManager;
	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, then the view fields are looked up before the
		// payment result manager is created.
		View view = inflater.inflate(R.layout.user_fragment_common_24, null);
		initView(view);
        payResultManager = new PayResultManager(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void initView(View view) {
        grid_purchased = (WeightGridLayout) view.findViewById(R.id.grid_purchased);
        gridLayout= (WeightGridLayout) view.findViewById(R.id.grid_style);
        // The theme's focus drawable is tinted with a fixed colour and used as the highlight that
        // the selector layout draws around the focused cell.
        Drawable drawable = theme.getFocusDrawable("main");
        DrawableCompat.setTint(drawable, Color.parseColor("#F25B00"));
		mSelector = (SelectorRelativeLayout) view.findViewById(R.id.sr_layout);
        mSelector.setSelector(drawable);
		no_data = (TextView) view.findViewById(R.id.no_data);
	}


	@Override
	public void onResume() {
		super.onResume();
        // Refreshes the grids first, then resets the page info to zero on every return to the
        // fragment.
        updateDisplay();
		setPageInfo(0, 0, false);
	}
	
	@Override
	public void updateDisplay() {
		super.updateDisplay();
	    Log.d(TAG, "updateDisplay: dataProvider = "+dataProvider);
        // Only the first content item is used; an empty or null list shows the no-data text and
        // leaves the grids as they were.
        if (dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0) {
            item_24 = (CommonDataProvider_24.ContentItem_24) dataProvider.currentContentList.get(0);
            Log.d(TAG, "updateDisplay: order_single = "+order_single+" ,isVip:"+isVip);
            // If the item's package list is null, initPackagePrices returns early and the lists
            // keep their previous values (null on first run), which showMeals tolerates through
            // its null checks.
            initPackagePrices(item_24.allProductPackageList);
            showMeals(purchasedpriceList);
            no_data.setVisibility(View.GONE);
        }else{
            no_data.setVisibility(View.VISIBLE);
        }
	}

	private void showMeals(List<ResponsePackageidList.Price> list) {
			// The purchased grid gets a fresh adapter each time; it is left untouched when nothing
			// is purchased.
			if(purchasedPackageList != null && purchasedPackageList.size() > 0) {
                PurchaseAdapter purchase_adapter = new PurchaseAdapter(purchasedPackageList);
                //设置adapter
                grid_purchased.setAdapter(purchase_adapter);
            }
            // The initial upgrade grid follows the package that owns the first purchased price,
            // reached through the back-reference set in initPackagePrices.
            if(purchasedpriceList!= null && purchasedpriceList.size() > 0) {
               showUpgradePackageList(getUpgradepackageList(purchasedpriceList.get(0).item));
            }
	}

    public void showUpgradePackageList(List<ResponsePackageidList.Price> upgradeList) {
            // The first call creates and attaches the adapter; later calls only swap its items, so
            // focus changes do not replace the adapter.
            MealAdapter mealAdapter = (MealAdapter) gridLayout.getAdapter();
            if (mealAdapter == null) {
                mealAdapter = new MealAdapter(upgradeList);
                gridLayout.setAdapter(mealAdapter);
            } else {
                mealAdapter.setItems(upgradeList);
            }
    }

	public	void initPackagePrices(List<ResponsePackageidList.ProductPackage> allPackages) {
		if (allPackages == null) {
			return;
		}
		priceList = new ArrayList<>();
        noPurchasedpriceList = new ArrayList<>();
        purchasedpriceList = new ArrayList<>();
        purchasedPackageList = new ArrayList<>();
        // A package counts as purchased only when getIsPurchased() is 1, but its prices go to the
        // unpurchased list only when it is 0; any other value puts the prices in
        // purchasedpriceList without adding the package to purchasedPackageList.
        for (ResponsePackageidList.ProductPackage record : allPackages) {
            if (record.getIsPurchased()==1) {
                purchasedPackageList.add(record);
                }
            for (ResponsePackageidList.Price price : record.getPrice()) {
                // This back-reference lets MealAdapter and showMeals reach the owning package from
                // a price alone.
                price.item = record;
                priceList.add(price);
                if(record.getIsPurchased()==0) {
                    noPurchasedpriceList.add(price);
                }else{
                    purchasedpriceList.add(price);
                }
            }
        }
		LogHelper.i(TAG + " initPackagePrices packageMaps:" + priceList.size()+" ,noPurchasedpriceList:"+noPurchasedpriceList.size()+",purchasedPackageList:"+purchasedPackageList.size());
	}

    /**
     * Collects the prices a purchased package can be upgraded to: ids come from the package's
     * extend.upgradepackage, and only unpurchased packages among item_24's packages qualify.
     */
    public	List<ResponsePackageidList.Price> getUpgradepackageList(ResponsePackageidList.ProductPackage record){
		List<ResponsePackageidList.Price>  upgradepackageList=new ArrayList<>();
	    List<String> list=null;
		if(record.extend != null && record.extend.upgradepackage!=null){
		    // The id string is split on the pipe character, for example "101|102" gives the ids
		    // "101" and "102", compared as strings with each package_id.
		    String [] idArray=record.extend.upgradepackage.split("\\|");
			list=new ArrayList<String>(Arrays.asList(idArray));
        }
		// With no extend data or no upgradepackage string the list stays null and an empty result
		// is returned.
		if(list!=null) {
            for (ResponsePackageidList.ProductPackage mealRecord : item_24.allProductPackageList) {
                if (list.contains(String.valueOf(mealRecord.package_id)) && mealRecord.getIsPurchased()==0) {
                    for (ResponsePackageidList.Price price : mealRecord.getPrice()) {
                        // Only prices whose reorder value is 3 are offered as upgrade prices;
                        // other prices of a matching package are skipped.
                        if (3 == price.reorder) {
                            upgradepackageList.add(price);
                        }
                    }
                }
            }
        }
        LogHelper.i(TAG + " getUpgradepackageList upgradepackageList:" + upgradepackageList.size()+",packageIds:"+list);
		return upgradepackageList;
	}


    /**
     * Shows purchased packages in a single horizontal row that does not wrap around at its ends.
     */
    class PurchaseAdapter extends ArrayLoopWeightGridAdapter<ResponsePackageidList.ProductPackage> implements View.OnFocusChangeListener, View.OnClickListener {

        public PurchaseAdapter(List<ResponsePackageidList.ProductPackage> items) {
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The tag was set to the cell's ProductPackage in bindData, so the cast holds for any
            // cell this adapter bound.
            if (hasFocus) {
                ResponsePackageidList.ProductPackage priceItem = (ResponsePackageidList.ProductPackage) v.getTag();
                List<ResponsePackageidList.Price> upgradepackageList = getUpgradepackageList(priceItem);
                if (upgradepackageList != null &&upgradepackageList.size()>0) {
                    showUpgradePackageList(upgradepackageList);
                }else{
                    Log.d(TAG, "onFocusChange upgradepackageList = "+upgradepackageList);
                    // An empty list is still passed on so the upgrade grid is cleared instead of
                    // keeping the previous package's upgrades.
                    showUpgradePackageList(new ArrayList<ResponsePackageidList.Price>());
                }

            }
        }

        @Override
        public void bindData(View view, final int position) {
            final ResponsePackageidList.ProductPackage priceItem = getItem(position);
            TextView meal_name = (TextView) view.findViewById(R.id.tv_meal_name);
            TextView meal_price = (TextView) view.findViewById(R.id.meal_price);
            TextView origin_price = (TextView) view.findViewById(R.id.origin_price);
            TextView price_unit = (TextView) view.findViewById(R.id.price_unit);
            TextView tag = (TextView) view.findViewById(R.id.tag);
            TextView meal_discount = (TextView) view.findViewById(R.id.meal_discount);
            View meal_single_pic = view.findViewById(R.id.meal_single_pic);
            // The original price is drawn struck through.
            origin_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            final RelativeLayout meal_pic_layout = (RelativeLayout) view.findViewById(R.id.meal_pic_layout);
            DecimalFormat df = new DecimalFormat("#0.00");
            Log.d(TAG, "bindData: order_single = "+order_single+" ,isVip:"+isVip);
            tag.setVisibility(View.VISIBLE);
            meal_name.setText(priceItem.name);
            meal_price.setVisibility(View.GONE);
            meal_discount.setVisibility(View.GONE);
            price_unit.setVisibility(View.GONE);

            // A gradient is set right away so the cell has a background while the poster is still
            // loading or when there is none.
            GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0xffc88d40,0xfffece96 });
            meal_pic_layout.setBackgroundDrawable(shadow);

            // Single-order mode uses the field order_single and replaces the package name and
            // picture with the media's, when the provider has them.
            if (order_single) {
                origin_price.setTextColor(Color.parseColor("#762A13"));
                meal_single_pic.setVisibility(View.VISIBLE);
                shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xffc88d40,0xfffece96 });

                if (dataProvider.mediaName != null) {
                    meal_name.setText(dataProvider.mediaName);
                }
                if (dataProvider.picUrl != null) {
                    ThemeManager.sImageFetcher.loadImage(dataProvider.picUrl, meal_single_pic);
                }
            } else {
                origin_price.setTextColor(Color.parseColor("#B77C32"));
                shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xffc88d40,0xfffece96 });
                meal_single_pic.setVisibility(View.INVISIBLE);
            }

            // The poster URL is built with the "_3.jpg" suffix, while the upgrade cells use
            // "_2.jpg".
            if (priceItem.poster_dir != null) {
                LogHelper.i(TAG, "PurchaseAdapter----record.poster_dir :" + getUrl(priceItem.poster_dir, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg), "_3.jpg"));
                BaseImageFetchTask task = ThemeManager.sImageFetcher.getBaseTask(getUrl(priceItem.poster_dir, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg), "_3.jpg"));
                task.setListener(new ImageFetchListener() {
                    @Override
                    public void OnComplete(int result) {
                        // fall back to the gradient when the poster fails to load
                        if (result != 0) {
                            GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[] { 0xffc88d40,0xfffece96 });
                            meal_pic_layout.setBackgroundDrawable(shadow);
                        }
                    }
                });
                ThemeManager.sImageFetcher.loadImage(task, meal_pic_layout);
            } else {
                meal_pic_layout.setBackgroundDrawable(shadow);
            }
            // onFocusChange reads this tag to find which package gained focus.
            view.setTag(priceItem);
        }

        /**
         * Maps unit codes 1 to 4 to times, day, month and year; any other code gives the text for
         * unknown.
         */
        public String getUnitString(int unit) {
            switch (unit) {
                case 1:
                    return "次";
                case 2:
                    return "天";
                case 3:
                    return "月";
                case 4:
                    return "年";
            }
            return "未知";
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // Every cell is created focusable and reports focus and clicks to this adapter.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_meal_order_item, parent, false);
            TextView portalName = (TextView) view.findViewById(R.id.tv_meal_name);
            // The name uses theme colour lists so its text and background change when the cell
            // takes focus; the unfocused background is fully transparent.
            portalName.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            portalName.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor,
                    Color.parseColor("#00000000"), Color.parseColor("#00000000")));
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public int getXSpace() {
            // Horizontal and vertical gaps between cells are given in dp and converted to pixels
            // for the device.
            return StbApp.dp2px(25);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(20);
        }
    }

    /**
     * Set by updateDisplay and read by getUpgradepackageList, so focus changes before the first
     * updateDisplay cannot build an upgrade list.
     */
    CommonDataProvider_24.ContentItem_24 item_24;

    /**
     * Shows upgrade prices in a non-looping horizontal row; focus and click handlers do nothing
     * here.
     */
    class MealAdapter extends ArrayLoopWeightGridAdapter<ResponsePackageidList.Price> implements View.OnFocusChangeListener, View.OnClickListener {

        public MealAdapter(List<ResponsePackageidList.Price> items) {
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

        @Override
        public void bindData(View view, final int position) {
            // Each item is a Price whose item field links to its package, set in
            // initPackagePrices.
            final ResponsePackageidList.Price record = getItem(position);
            final ResponsePackageidList.ProductPackage priceItem = record.item;
            TextView meal_name = (TextView) view.findViewById(R.id.tv_meal_name);
            TextView meal_price = (TextView) view.findViewById(R.id.meal_price);
            TextView meal_price_2 = (TextView) view.findViewById(R.id.meal_price_2);
            TextView origin_price = (TextView) view.findViewById(R.id.origin_price);
            TextView price_unit = (TextView) view.findViewById(R.id.price_unit);
            TextView meal_discount = (TextView) view.findViewById(R.id.meal_discount);
            View meal_single_pic = view.findViewById(R.id.meal_single_pic);
            origin_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            final RelativeLayout meal_pic_layout = (RelativeLayout) view.findViewById(R.id.meal_pic_layout);
            DecimalFormat df = new DecimalFormat("#0.00");
            DecimalFormat df_1 = new DecimalFormat("#0.0");
            // This local flag comes from the package's order_type, hiding the fragment field of
            // the same name; a null package counts as not single-order.
            boolean order_single = priceItem !=null && priceItem.order_type == 1;
            Log.d(TAG, "bindData: order_single = "+order_single+" ,isVip:"+isVip);
            // The price's own name is shown only when the config flag is 1 and the name is not
            // empty; otherwise the package name is shown.
            if (BusinessConfig.sPayPriceTitle == 1 && !TextUtils.isEmpty(record.price_name)) {
                meal_name.setText(record.price_name);
            } else {
                meal_name.setText(priceItem.name);
            }
            meal_price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            // Amounts are stored in hundredths and shown with two decimals, for example 1990
            // becomes "19.90".
            meal_price.setText(df.format(record.amount / 100.0));
            LogHelper.i(TAG, "MealAdapter----bindData() price.usable_duration :" + (record.usable_duration != null ? record.usable_duration.unit : 0));
            // Builds the period text such as "3个月" or "季" from the price's usable duration; see
            // getDisplayValue.
            String unit = getDisplayValue(record.usable_duration);

            meal_price_2.setVisibility(View.VISIBLE);
            // The saving is reference_amount minus amount, for example 2990 and 1990 give
            // "优惠10.00".
            meal_price_2.setText("优惠" + df.format((record.reference_amount - record.amount) / 100.0));
			// Subscriptions show the price per period, for example "元/月"; single orders show only
			// the currency, since the unit text is left out.
			if(!order_single){
				String priceUnit_1 = "元" + "/" + unit;
				com.melsadex.join.homed.stb.util.ResUtils.fitTextWidth(price_unit, 21, 15, priceUnit_1, 120);
				origin_price.setText("原" + df.format(record.reference_amount / 100.0f) + "元" + "/" + unit);
			}else{
				String priceUnit_2 = "元";
				com.melsadex.join.homed.stb.util.ResUtils.fitTextWidth(price_unit, 21, 15, priceUnit_2, 120);
				origin_price.setText("原" + df.format(record.reference_amount / 100.0f) + "元");
			}
            GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0xffc88d40,0xfffece96 });
            meal_pic_layout.setBackgroundDrawable(shadow);

            meal_discount.setText("升级价");

            // Single-order cells use a partly transparent (alpha 0x4d) version of the gradient and
            // show the media's name and picture when present.
            if (order_single) {
                origin_price.setTextColor(Color.parseColor("#762A13"));
                meal_single_pic.setVisibility(View.VISIBLE);
                shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0x4dc88d40,0x4dfece96 });

                if (dataProvider.mediaName != null) {
                    meal_name.setText(dataProvider.mediaName);
                }
                if (dataProvider.picUrl != null) {
                    ThemeManager.sImageFetcher.loadImage(dataProvider.picUrl, meal_single_pic);
                }
            } else {
                origin_price.setTextColor(Color.parseColor("#B77C32"));
                shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { 0xffc88d40,0xfffece96 });
                meal_single_pic.setVisibility(View.INVISIBLE);
            }
            LogHelper.i(TAG, "MealAdapter----record.poster_dir :" + getUrl(record.item.poster_dir, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg), "_2.jpg"));

            if (record.item.poster_dir != null) {
                BaseImageFetchTask task = ThemeManager.sImageFetcher.getBaseTask(getUrl(record.item.poster_dir, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg), "_2.jpg"));
                // A final copy lets the asynchronous callback pick the same gradient that was
                // chosen when the cell was bound.
                final boolean singleOrder = order_single;
                task.setListener(new ImageFetchListener() {
                    @Override
                    public void OnComplete(int result) {
                        // fall back to the gradient when the poster fails to load
                        if (result != 0) {
                            GradientDrawable shadow ;
                            if(singleOrder){
                                shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[] { 0x4dc88d40,0x4dfece96 });
                            }else{
                                shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
										new int[] { 0xffc88d40,0xfffece96 });
                            }
                            meal_pic_layout.setBackgroundDrawable(shadow);
                        }
                    }
                });
                ThemeManager.sImageFetcher.loadImage(task, meal_pic_layout);
            } else {
                meal_pic_layout.setBackgroundDrawable(shadow);
            }
            // The tag is the Price record here, not the package as in PurchaseAdapter.
            view.setTag(record);
        }

        /**
         * Same mapping as PurchaseAdapter.getUnitString: codes 1 to 4, anything else gives the
         * unknown text.
         */
        public String getUnitString(int unit) {
            switch (unit) {
                case 1:
                    return "次";
                case 2:
                    return "天";
                case 3:
                    return "月";
                case 4:
                    return "年";
            }
            return "未知";
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // Built the same way as purchased cells, so both grids share layout, focus colours and
            // spacing.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_meal_order_item, parent, false);
            TextView portalName = (TextView) view.findViewById(R.id.tv_meal_name);
            portalName.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            portalName.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor,
                    Color.parseColor("#00000000"), Color.parseColor("#00000000")));
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public int getXSpace() {
            return StbApp.dp2px(25);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(20);
        }
    }

	/**
	 * Turns a usable duration into period text: a null duration or unknown unit gives "未知", and
	 * the count is written only when it is above 1.
	 */
	public String getDisplayValue(ResponsePackageidList.UsableDuration price) {
		if (price == null) {
			return "未知";
		}
		StringBuilder sb = new StringBuilder();
		if (price.value > 1) {
			sb.append(price.value);
		}
		switch (price.unit) {
			case 1:
				sb.append("次");
				return sb.toString();
			case 2:
				// Short day spans are shown in hours; if the config limit is at least 2, a value
				// of 2 gives "48小时", while larger values give text like "7天".
				if (price.value <= BusinessConfig.sPayMaxDayAsHours) {
					return price.value * 24 + "小时";
				}
				sb.append("天");
				return sb.toString();
			case 3:
				// A value of 1 gives "月"; a value of 3 leaves "3" in the builder and is shown as
				// "季"; others give text like "6个月".
				if (price.value == 1) {
					sb.append("月");
				} else if ("3".equals(sb.toString())) {
					return "季";
				} else {
					sb.append("个月");
				}
				return sb.toString();
			// Years give "年" for one and a count prefix such as "2年" for more.
			case 4:
				sb.append("年");
				return sb.toString();
		}
		return "未知";
	}
	/**
	 * Builds a poster URL as directory plus prefix plus suffix, adding a slash when the directory
	 * lacks one; for example "a/b", "p" and "_2.jpg" give "a/b/p_2.jpg". A null poster list or
	 * null directory gives null.
	 */
	public String getUrl(PosterList dir, String prefix, String endstring) {
		if (dir == null) {
			return null;
		}
		String dirStr = dir.dir;
		// The file list map is read but the URL is built from the directory alone.
		Map<String, String> fileList = dir.list;
		if (dirStr == null) {
			return null;
		}
		if (!dirStr.endsWith("/")) {
			dirStr += "/";
		}
		return dirStr + prefix + endstring;
	}


	/**
	 * The lifecycle overrides below only delegate to the base fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    }

	
	/**
	 * Key handling is left entirely to the base fragment.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
	
}
