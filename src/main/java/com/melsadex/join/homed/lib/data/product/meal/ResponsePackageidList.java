package com.melsadex.join.homed.lib.data.product.meal;

import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.util.ArrayList;
import java.util.List;

/**
 * The product packages and their prices.
 */
public class ResponsePackageidList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<ProductPackage> list;

	public List<ProductPackage> getList() {
		return list;
	}

	public static class ProductPackage {
		public long package_id;
		public String package_code;
		public String name;
		public String desc;
		public int type;
		public int order_type;
		public int is_purchased;
		/** Epoch seconds. */
		public long expired_time;
		public PosterList poster_dir;
		public List<Price> price;
		public List<Instruction> instructions;
		public ResponsePackageInfoList.Extend extend;
		public transient ResponsePackageInfoList.Extend extra;

		public long getPackageId() {
			return package_id;
		}

		public int getIsPurchased() {
			return is_purchased;
		}

		public List<Price> getPrice() {
			return price != null ? price : new ArrayList<Price>();
		}

		public List<Instruction> getInstructions() {
			return instructions != null ? instructions : new ArrayList<Instruction>();
		}

		/**
		 * The price with this id, or null.
		 */
		public Price getPriceBy(String priceId) {
			for (Price p : getPrice()) {
				if (TextUtils.equals(p.price_id, priceId)) {
					return p;
				}
			}
			return null;
		}
	}

	public static class Price {
		public String price_id;
		public String price_name;
		public String desc;
		/** In cents. */
		public int amount;
		public int reference_amount;
		public int reorder;
		public String extend;
		public UsableDuration usable_duration;
		/** The package of this price. */
		public transient ProductPackage item;
	}

	/**
	 * How long a purchase lasts: value units (1 hour, 2 day, 3 month, 4 year ...).
	 */
	public static class UsableDuration {
		public int unit;
		public int value;
	}

	/**
	 * A note on a package shown to users of userStatus (0 all), e.g. key "familyPay".
	 */
	public static class Instruction {
		public String key;
		public String name;
		public String newsId;
		public int userStatus;
	}
}
