/*
 * Binds a list of ReqPay payment methods to rows that show an icon, a name and an optional info
 * line chosen by paymentmode. Known modes use fixed texts and drawables. Any other mode looks up
 * both its label and its themed icon under the key "pay_mode_" plus the mode number. The adapter
 * remembers the row last focused in currentPosition and marks it selected on each bind. Focus and
 * click events are forwarded to listeners that are held only through SoftReference, so the caller
 * must keep its own strong reference or the listeners may be cleared.
 */
package com.melsadex.join.homed.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.lang.ref.SoftReference;
import java.util.List;

public class PayWayListAdapter extends BaseAdapter {
	/**
	 * View holder stored as the row's untagged tag; data tracks the ReqPay currently bound to that
	 * row.
	 */
	static class PayHolder {
		View rechargePayLayout;
		ImageView payIconIv;
		ImageView payArrowIv;
		TextView payNameTv;
		TextView payInfoTv;
		ReqPay data;

		public PayHolder(View convertView) {
			this.rechargePayLayout = convertView.findViewById(R.id.recharge_pay_layout);
			this.payIconIv = (ImageView) convertView.findViewById(R.id.recharge_pay_icon_iv);
			this.payArrowIv = (ImageView) convertView.findViewById(R.id.recharge_pay_arrow_iv);
			this.payNameTv = (TextView) convertView.findViewById(R.id.recharge_pay_name_tv);
			this.payInfoTv = (TextView) convertView.findViewById(R.id.recharge_pay_info_tv);
		}
	}

	private Context mContext;
	private List<ReqPay> mReqPays;
	/**
	 * When true, union pay rows (mode 3) show StringConfig.sAccountAlreadyBindBank under the name.
	 */
	private boolean isBindBank = false;

	public PayWayListAdapter(Context context, List<ReqPay> reqPays) {
		this.mContext = context;
		this.mReqPays = reqPays;
	}
	
	public void setBindBank(boolean val){
		isBindBank = val;
	}

	private SoftReference<OnFocusListener<ReqPay>> mFocusListener; // 焦点监听

	private SoftReference<OnClickListener<ReqPay>> mClickListener; // 点击监听

	public void setOnFocusListener(OnFocusListener<ReqPay> listener) {
		this.mFocusListener = new SoftReference<PayWayListAdapter.OnFocusListener<ReqPay>>(listener);
	}

	public void setOnClickListener(OnClickListener<ReqPay> listener) {
		this.mClickListener = new SoftReference<PayWayListAdapter.OnClickListener<ReqPay>>(listener);
	}

	@Override
	public int getCount() {
		return mReqPays == null ? 0 : mReqPays.size();
	}

	@Override
	public Object getItem(int i) {
		return mReqPays == null ? null : mReqPays.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Index of the row last reported focused; getView marks only this row as selected.
	 */
	int currentPosition = 0;

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final PayHolder itemHolder;
		if (convertView == null) {
			// A null convertView means a fresh row, so its holder is created once and stored as
			// the tag; reused rows get their holder back from the tag.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_recharge_pay_lv_item, null);
			itemHolder = new PayHolder(convertView);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (PayHolder) convertView.getTag();
		}

		final ReqPay data = mReqPays.get(position);
		convertView.setSelected(currentPosition == position);
		// The position is stored under a keyed tag, which leaves the holder tag intact, so the
		// focus listener can read which index the view shows.
		convertView.setTag(R.id.tag_position, position);
		itemHolder.data = data;
		// The info line is hidden first so that a reused row does not keep text from an earlier
		// mode; only modes 3 and 1 may turn it on again.
		itemHolder.payInfoTv.setVisibility(View.GONE);
		switch (data.paymentmode) {
		case 4:
			itemHolder.payNameTv.setText("微信支付");
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_wx);
			break;
		case 5:
			itemHolder.payNameTv.setText("支付宝支付");
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_ali);
			break;
		case 3:
			itemHolder.payNameTv.setText("银联支付");
			if(isBindBank){
				itemHolder.payInfoTv.setVisibility(View.VISIBLE);
				itemHolder.payInfoTv.setText(StringConfig.sAccountAlreadyBindBank);
			} else {
				itemHolder.payInfoTv.setVisibility(View.GONE);
			}
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_unionpay);
			break;
		case 1:
			itemHolder.payNameTv.setText("余额支付");
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_money);
			if (BusinessConfig.sPayWayShowInfo) {
				itemHolder.payInfoTv.setVisibility(View.VISIBLE);
				// With sPayWayShowInfo on, the balance row shows a fixed zero-amount text.
				itemHolder.payInfoTv.setText("剩余金额：0元");
			} else {
				itemHolder.payInfoTv.setVisibility(View.GONE);
			}
			break;
		case 2:
			break;
		case 8:
			itemHolder.payNameTv.setText("观影兑换");
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_pay_mode_11);
			break;
		case 11:
			itemHolder.payNameTv.setText("免费观影");
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_pay_mode_11);
			break;
		case 10:
			itemHolder.payNameTv.setText("聚合支付");
			itemHolder.payIconIv.setImageResource(R.drawable.user_icon_money);
			break;
		default: {
			// For example, paymentmode 7 gives the key "pay_mode_7", which is used both for the
			// label text and for the theme image lookup.
			String iconKey = "pay_mode_" + data.paymentmode;
			itemHolder.payNameTv.setText(StringConfig.getExtString(iconKey));
			ThemeManager.ImageItem item = ThemeManager.mainTheme.getImgFile(iconKey);
			if (item != null) {
				itemHolder.payIconIv.setImageDrawable(ThemeManager.mainTheme.syncGetImageItem(item));
			} else {
				// The icon is cleared when the theme has no image, so a reused row does not keep
				// the previous method's icon.
				itemHolder.payIconIv.setImageDrawable(null);
			}
		}
			break;
		}
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LogHelper.i("", "onFocusChange onFocusChange");
				// The index comes from the tag, not the captured position, so it matches the keyed
				// tag set on this view's latest bind.
				int index = Integer.valueOf((Integer) v.getTag(R.id.tag_position));
				int color = mContext.getResources().getColor(hasFocus ? R.color.white : R.color.black);
				if (hasFocus) {
					itemHolder.payNameTv.setTextColor(color);
					itemHolder.rechargePayLayout.setBackground(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, SysUtils.dp2px(8)));
					if (mFocusListener != null && mFocusListener.get() != null) {
						mFocusListener.get().onFocus(v, position, data);
					}
					// notifyDataSetChanged is called only when focus moves to a different row,
					// which rebinds all rows so the selected state follows focus without rebinding
					// on every focus event.
					if (currentPosition != index) {
						currentPosition = index;
						notifyDataSetChanged();
					}
				} else {
					itemHolder.payNameTv.setTextColor(color);
					// Losing focus restores the white rounded background and black text; gaining
					// focus uses the theme focus color with 8 dp corners.
					itemHolder.rechargePayLayout.setBackgroundResource(R.drawable.user_shape_bg_white_corner);
				}
			}
		};
		convertView.setOnFocusChangeListener(focusListener);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null && mClickListener.get() != null) {
					// A listener cleared by the garbage collector is skipped silently.
					mClickListener.get().onClick(v, position, data);
				}
			}
		});

		return convertView;
	}

	interface OnFocusListener<T> {
		public void onFocus(View view, int position, T t);
	}

	interface OnClickListener<T> {
		public void onClick(View view, int position, T t);
	}
}
