/*
 * Shows the signed-in user's orders as a two-column TV screen: a left column of status categories
 * built from fixed status codes, and a right pager of order cards fetched from the order API.
 * Focusing a category calls showContent. The first call creates ContentAdapter, and later calls
 * only switch its category, which resets the page loader and requests page 0 again. Each card
 * shows a status badge, an HTML summary of the order, and buttons whose label text decides the
 * action: details, dispatch info, invoice, cancel or pay. onActivityCreated needs the views from
 * onCreateView, and onDestroy releases the loader, the helpers and the image fetcher.
 */
package com.melsadex.join.homed.stb.eshop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.PageLoadingHelper;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FixedOrderLinearLayout;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.cloud.model.BaseResponse;
import com.melsadex.cloud.model.payment.OrderInfo;
import com.melsadex.cloud.model.payment.OrderListRequest;
import com.melsadex.cloud.model.payment.OrderOperation;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.cloud.model.payment.ProductInfo;
import com.melsadex.cloud.model.payment.RespOrderInfo;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.pay.PayDialogUtil;
import com.melsadex.join.homed.stb.pay.PayUtils;
import com.melsadex.join.homed.stb.pay.PaymentManager;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderListFragment extends BaseFragment {
	static final String TAG = OrderListFragment.class.getSimpleName();

	ThemeManager.Theme theme;
	ThemeManager.TitleLine lineConfig;
	View line;
	VerticalViewPager2 categoryPager;
	VerticalViewPager2 contentPager;
	SelectorRelativeLayout root;
	/**
	 * Category currently shown. It is compared by reference in showContent, bindData and
	 * onFocusChange, so it must be one of the BaseItem instances built in showCategories.
	 */
	BaseItem current;
	/**
	 * Created lazily by the first showContent and null until then, which is why onDestroy checks
	 * it.
	 */
	ContentAdapter adapter;
	ImageFetcher imgFetcher;
	/**
	 * sHelper serves only the synchronous order-list request inside the page loader, and
	 * asyncHelper only the cancel request. Both get JSON serialization in onActivityCreated and
	 * have their callbacks cleared in onDestroy.
	 */
	ServiceHelper sHelper, asyncHelper;
	FrameLayout empty;
	TextView title;
	TopTitleWidget titleLine;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		// The -1 and -2 layout values match Android's MATCH_PARENT and WRAP_CONTENT constants.
		LayoutBuilder builder = new LayoutBuilder(ctx, SelectorRelativeLayout.class);
		titleLine = builder.add(TopTitleWidget.class).layout(-1, 72).getView();
		// Left column, 216 wide and below the title bar, holding the heading and the category
		// pager.
		LayoutBuilder lb = builder.add(LinearLayout.class).layout(216, -1).bg(new ColorDrawable(ResUtils.tintAlpha(0.08f, 0xffffffff)))
				.orientation(LinearLayout.VERTICAL).addRule(RelativeLayout.BELOW, titleLine.getId());

		line = builder.add(View.class).layout(-1, 1).addRule(RelativeLayout.BELOW, titleLine.getId()).getView();

		title = lb.addText(TextView.class).text("我的订单").size(32).color(ResUtils.tintAlpha(0.85f, 0xffffffff)).layoutGravity(Gravity.CENTER_HORIZONTAL).margin(0, 0, 28, 0).layout(-2, -2).getView();
		categoryPager = lb.add(VerticalViewPager2.class).layout(-1, -1).padding(20, 22, 20, 22).clip(false, false).getView();

		// The empty-state frame and the content pager overlap in the same area, offset 216 to
		// clear the left column. The frame starts GONE and only showEmptyView toggles it.
		empty = builder.add(FrameLayout.class).layout(-1, -1).margin(216, 0, 0, 0).addRule(RelativeLayout.BELOW, titleLine.getId()).visibility(View.GONE).getView();
		contentPager = builder.add(VerticalViewPager2.class).layout(-1, -1).margin(216, 0, 0, 0).addRule(RelativeLayout.BELOW, titleLine.getId()).padding(40, 22, 40, 22).clip(false, false).getView();
		root = (SelectorRelativeLayout) builder.getView();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		sHelper = ServiceHelper.createOneHelper();
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		asyncHelper = ServiceHelper.createOneHelper();
		asyncHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		imgFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 3);

		Intent intent = getActivity().getIntent();
		// The theme comes from the "theme" intent extra. The title-line config key joins the theme
		// id with the "_target_" extra, e.g. id "dark" and target "order" give "dark_order".
		theme = ThemeManager.getTheme(intent.getStringExtra("theme"));
		String target = intent.getStringExtra("_target_");

		lineConfig = ThemeManager.getTitleLine(theme.id + "_" + target, target);
		titleLine.bindData(theme, imgFetcher, lineConfig);

		// applyTheme runs first so the empty hint exists before showCategories starts the first
		// load, which may reveal the empty frame.
		applyTheme();
		showCategories();
	}

	@Override
	public void onDestroy() {
		// The adapter is still null if no category was ever shown.
		if (adapter != null)
			adapter.stopPageLoader();
		contentPager.setAdapter(null);
		sHelper.clearCallbackHandler();
		asyncHelper.clearCallbackHandler();
		imgFetcher.stopFetcher();
		super.onDestroy();
	}

	/**
	 * Sets the background gradient and the divider's focus colour. If the title-line config has an
	 * "empty" entry, it also puts a non-focusable hint button into the empty-state frame.
	 */
	private void applyTheme() {
		root.setBackground(StaticResources.buildRoundRect(new int[] { 0xff24242C, 0xff303246 }, GradientDrawable.Orientation.TOP_BOTTOM, 0f));
		line.setBackground(theme.getPrimaryFocusDrawable(0));

		if (lineConfig != null) {
			ThemeManager.ButtonItem item = lineConfig.getOtherView("empty");
			if (item != null) {
				item.focusable = false;
				View hint = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp26);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				if (item.margin != null)
					ThemeWidgetBuilder.setMargin(lp, item.margin);
				empty.addView(hint);
				ThemeWidgetBuilder.setButtonStyle(hint, theme, item, 0);
				ThemeWidgetBuilder.setButtonText(hint, item);
			}
		}
	}

	void showCategories() {
		// Parallel arrays: index i pairs a status code with its label, so both must stay the same
		// length. Their order is the display order, with code 0 meaning all orders.
		int[] state = { 0, 100, 600, 700, 200, 300, 400, 500 };
		String[] stateText = { "全部", "待付款", "待发货", "待收货", "待安装", "待付尾款", "已完成", "已取消" };

		List<BaseItem> items = new ArrayList<BaseItem>();
		for (int i = 0; i < state.length; i++) {
			BaseItem item = new BaseItem();
			item.id = String.valueOf(state[i]);
			item.name = stateText[i];
			items.add(item);
		}

		// current is set before the adapter is attached, so bindData can already mark the first
		// category as selected.
		showContent(items.get(0));
		categoryPager.setPageMargin(SysUtils.dp2px(16));
		categoryPager.setAdapter(new CategoryAdapter(items));
	}

	private void showContent(BaseItem item) {
		// The reference check keeps a category that regains focus from reloading its list.
		if (current != item) {
			current = item;
			// The first call builds the adapter, whose constructor loads page 0 through
			// setCategory. Later calls reuse the adapter and only swap the category.
			if (adapter == null) {
				contentPager.setPageMargin(SysUtils.dp2px(40));
				adapter = new ContentAdapter(current);
				contentPager.setAdapter(adapter);
			} else
				adapter.setCategory(item);
		}
	}

	class CategoryAdapter extends ArrayPagerAdapter<BaseItem> implements View.OnFocusChangeListener {
		public CategoryAdapter(List<BaseItem> items) {
			setItems(items);
		}

		@Override
		public View createView(ViewGroup container, int position) {
			Button btn = new LayoutBuilder.TextBuilder(container.getContext(), Button.class).fontPadding(true).color(theme.getTextColorList(true)).size(theme.textDp24).bg(theme.getStateListBgDrawable(SysUtils.dp2px(24), true)).getView();
			return btn;
		}

		@Override
		public void bindData(View page, int position) {
			TextView tv = (TextView) page;
			BaseItem data = getItem(position);

			tv.setText(data.name);
			tv.setSelected(data == current);
			tv.setTag(data);
			tv.setFocusableInTouchMode(true);
			tv.setOnFocusChangeListener(this);
		}

		@Override
		public float getPageWidth(int position) {
			// Each button takes 1/11.75 of the pager's length, so the eight categories fill about
			// 68% of it.
			return 1.0f / 11.75f;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				BaseItem tag = (BaseItem) v.getTag();
				// Focus on an already current category does nothing. Otherwise the content
				// switches, and rebinding refreshes every button's selected state.
				if (tag != current) {
					showContent(tag);
					categoryPager.rebindDataSet();
				}
			}
		}
	}

	private void showEmptyView(boolean b) {
		empty.setVisibility(b ? View.VISIBLE : View.GONE);
		// An empty list also makes the content pager unfocusable, so D-pad focus cannot land on a
		// pager with no cards.
		contentPager.setFocusable(!b);
	}

	/**
	 * Builds the HTML card title. Products without extend data are skipped. The first remaining
	 * product adds its name and, if found, its package price name. A second one adds "、" and its
	 * name, then the loop stops. With more than two products, "等N件商品" is added, with N counting
	 * all products. An order with no products yields "".
	 */
	private String buildName(OrderInfo oi) {
		StringBuilder sb = new StringBuilder();
		if (oi.product != null && oi.product.size() > 0) {
			for (ProductInfo pi : oi.product) {
				if (pi.extend == null)
					continue;
				ProductExtInfo ext = PayUtils.getExtInfo(pi);
				if (sb.length() > 0) {
					sb.append("、").append(ext.series_second_name);
					break;
				}
				sb.append(ext.series_second_name);
				if (ext.productPackage != null) {
					ResponsePackageidList.Price price = ext.productPackage.getPriceBy(ext.price_id);
					if (price != null)
						sb.append(", ").append(price.price_name);
				}
			}
			if (oi.product.size() > 2)
				sb.append("等").append(oi.product.size()).append("件商品");

			sb.append("（");
			// Statuses 0, 2 and 3 count as unpaid here and in bindData's button choice. For them
			// the total is shown in red as the amount due. Otherwise it is shown as paid, marked
			// as a deposit when one exists.
			if (oi.status == 0 || oi.status == 2 || oi.status == 3) {
				sb.append("<font color='#D5241C'>").append("待支付￥").append(PayUtils.formatPrice(oi.total_fees)).append("</font>");
			} else {
				sb.append("已支付");
				if (oi.price != null && oi.price.deposit > 0)
					sb.append("定金");
				sb.append("￥").append(PayUtils.formatPrice(oi.total_fees));
			}
			if (oi.price != null && oi.price.balance > 0)
				sb.append("， 尾款￥").append(PayUtils.formatPrice(oi.price.balance));
			sb.append("）");
		}
		return sb.toString();
	}

	/**
	 * Pager of order cards for one category. Page data comes from loader, and buttons dispatch
	 * through onClick.
	 */
	class ContentAdapter extends ArrayPagerAdapter<OrderInfo> implements View.OnClickListener {
		PageLoadingHelper<OrderInfo> loader;
		BaseItem item;
		/**
		 * These labels are shown on the buttons and also compared in onClick to choose the action,
		 * so editing one changes both.
		 */
		String tagPay = "立即付款";
		String tagDetails = "订单详情";
		String tagServiceInfo = "派单信息";
		String tagCancel = "取消订单";
		String tagInvoice = "申请开票";
		/**
		 * View ids used only to find a card's children again in bindData.
		 */
		final int idStatus = 100;
		final int idName = 101;
		final int idBtnLine = 102;

		public ContentAdapter(BaseItem item) {
			loader = new PageLoadingHelper<OrderInfo>() {
				@Override
				public List<OrderInfo> syncGetPageData(int page) throws Exception {
					// the current category, which setCategory may change later
					if (ContentAdapter.this.item != null) {
						// The whole list arrives in one request, so only page 0 (or a lower page)
						// fetches. Higher pages return null and are ignored in onDataUpdate.
						if (page <= 0) {
							OrderListRequest req = new OrderListRequest();
							req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
							req.values = "" + HomedDataManager.getUserId();
							req.status = ContentAdapter.this.item.id;
							sHelper.setRootUrl(CloudApi.apiOrder());
							sHelper.setContentType("application/json; charset=UTF-8");
							sHelper.setHeaders(CloudApi.getHeaders(true));
							RespOrderInfo rsp = sHelper.callServiceSync(getActivity(), req, RespOrderInfo.class);
							if (rsp != null && rsp.result != null && rsp.result.list != null)
								return rsp.result.list;
							// A failed or empty response on page 0 becomes an empty list, so the
							// empty view appears instead of stale cards.
							if (page == 0)
								return Collections.emptyList();
						}
					}
					return null;
				}

				@Override
				public void onDataUpdate(int page, List<OrderInfo> result) {
					Log.d(TAG, "onDataUpdate page = " + page + ",list = " + result);
					// A null result changes nothing. Page 0 replaces the items and updates the
					// empty view, and any other page is appended.
					if (result != null) {
						if (page == 0) {
							// Replacing the items can drop focus from the old cards, so focus is
							// asked for again after the pager has laid out.
							if (contentPager.hasFocus())
								contentPager.post(new Runnable() {
									@Override
									public void run() {
										contentPager.requestFocus();
									}
								});
							setItems(result);

							showEmptyView(result.isEmpty());
						} else {
							addAll(result);
						}
					}
				}
			};
			setPageLoader(loader);
			setCategory(item);
		}

		/**
		 * The loader is reset before item changes and page 0 is requested after, so the new
		 * request reads the new category. The pager then jumps to the first card without
		 * animation.
		 */
		public void setCategory(BaseItem item) {
			loader.reset();
			this.item = item;
			loader.requestPage(0);
			contentPager.setCurrentItem(0, false);
		}

		@Override
		public float getPageWidth(int position) {
			// Each card takes about 37.7% of the pager length, so roughly 2.66 cards are visible
			// at once.
			return 0.37654322f;
		}

		@Override
		public View createView(ViewGroup container, int position) {
			// Each card is a vertical box: a row holding the status badge and the name, then a
			// button row added to the outer box through parent().
			LayoutBuilder lb = new LayoutBuilder(container.getContext(), LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(-1, -2);
			lb = lb.add(LinearLayout.class).orientation(LinearLayout.HORIZONTAL).layout(-1, -2).gravity(Gravity.CENTER_VERTICAL);

			lb.addText(TextView.class).size(theme.textDp20).color(theme.primaryTextColor).padding(10, 3, 10, 3).margin(0, 10, 0, 0).layout(-2, -2).id(idStatus);

			lb.addText(TextView.class).size(theme.textDp32).color(theme.primaryTextColor).singleLine(true).layout(-2, -2).id(idName);

			lb.parent().add(FixedOrderLinearLayout.class).orientation(LinearLayout.HORIZONTAL).margin(0, 0, 20, 0).layout(-2, -2).id(idBtnLine);

			return lb.root().getView();
		}

		@Override
		public void bindData(View page, int position) {
			OrderInfo oi = getItem(position);

			TextView status = (TextView) page.findViewById(idStatus);
			TextView name = (TextView) page.findViewById(idName);
			LinearLayout btnLine = (LinearLayout) page.findViewById(idBtnLine);

			// A configured string keyed by the status code can replace the default status name.
			// The badge background is then looked up by that shown text.
			final String payStatus = StringConfig.getExtString("order.list.status." + oi.status, PayUtils.payStatusName(oi.status));
			status.setText(payStatus);

			Drawable s = theme.syncGetImgOrGradient("order_list_" + status.getText());
			if (s != null)
				status.setBackgroundDrawable(s);
			else
				status.setBackground(StaticResources.buildRoundRect(theme.commonItemBgColor, SysUtils.dp2px(3)));

			// Cleared first so a rebound card does not keep buttons from its previous order.
			btnLine.removeAllViews();

			StringConfig.setHtmlText(name, buildName(oi));

			String[] state;
			// Unpaid orders get pay, details and cancel. Status 13 gets details and dispatch info,
			// and 500 adds invoice to those two. Any other status gets details, dispatch info and
			// cancel.
			if (oi.status == 0 || oi.status == 2 || oi.status == 3)
				state = new String[] { tagPay, tagDetails, tagCancel };
			else if (oi.status == 13)
				state = new String[] { tagDetails, tagServiceInfo };
			else if (oi.status == 500)
				state = new String[] { tagDetails, tagServiceInfo, tagInvoice };
			else
				state = new String[] { tagDetails, tagServiceInfo, tagCancel };

			// Each button is created with btnLine as its parent and tagged with its order, which
			// onClick reads back.
			for (String text : state)
				new LayoutBuilder.TextBuilder(page.getContext(), btnLine, Button.class, true).text(text).color(theme.getTextColorList(false)).size(theme.textDp32).bg(theme.getStateListBgDrawable(SysUtils.dp2px(6), false)).tag(oi).click(this).layout(168, 168).margin(0, 32, 0, 0);
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Only buttons tagged with an order are handled. The label text then picks the action.
			if (tag instanceof OrderInfo) {
				OrderInfo oi = (OrderInfo) tag;
				String text = ((TextView) v).getText().toString();
				if (tagDetails.equals(text)) {
					OrderDetailsFragment.show(getActivity(), oi, 0);
				} else if (tagServiceInfo.equals(text)) {
					OrderDetailsFragment.show(getActivity(), oi, 2);
				} else if (tagInvoice.equals(text)) {
					OrderDetailsFragment.show(getActivity(), oi, 3);
				} else if (tagCancel.equals(text)) {
					cancelOrder(oi);
				} else if (tagPay.equals(text)) {
					// An order whose first product has type "package" is paid through
					// PaymentManager. Every other unpaid order goes through ProductOrderFragment.
					if (oi.product != null && oi.product.size() > 0) {
						ProductInfo pi = oi.product.get(0);
						if ("package".equals(pi.product_type)) {
							PaymentManager.sMe.show(pi);
							return;
						}
					}
					ProductOrderFragment.pay(v.getContext(), oi);
				}
			}
		}

		/**
		 * Asks for a cancel reason from a list dialog. The chosen string becomes the reason in the
		 * cancel request.
		 */
		private void cancelOrder(final OrderInfo oi) {
			PayDialogUtil.DialogResultListener<String> listener = new PayDialogUtil.DialogResultListener<String>() {
				@Override
				public void onResult(String result) {
					callCancelOder(result, oi);
				}
			};
			PayDialogUtil.getOptionListDialog(getActivity(), theme, PayUtils.getCancelReasons(), listener).show();
		}

		public void callCancelOder(String result, OrderInfo oi) {
			OrderOperation req = new OrderOperation();
			req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
			req.action = "cancel_order";
			req.reason = result;
			req.order_id = oi.order_id;
			asyncHelper.setRootUrl(CloudApi.apiOrder());
			asyncHelper.setContentType("application/json; charset=UTF-8");
			asyncHelper.setHeaders(CloudApi.getHeaders(true));
			asyncHelper.callServiceAsync(getActivity(), req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
				@Override
				public void onResponse(boolean isSucceed, BaseResponse result) {
					// Only response code 0 counts as success. The list is then reloaded from page
					// 0 so the cancelled order shows its new status. On failure the server message
					// is shown, or "服务异常" if there is none.
					if (result != null && result.code == 0) {
						Messager.show("订单已取消", 3000);
						loader.reset();
						loader.requestPage(0);
					} else {
						String msg = "";
						if (result != null && result.msg != null)
							msg = result.msg;
						else
							msg = "服务异常";
						Messager.show("取消订单失败，" + msg, 3000);
					}
				}
			});
		}

	}
}
