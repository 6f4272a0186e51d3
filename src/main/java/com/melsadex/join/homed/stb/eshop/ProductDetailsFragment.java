/*
 * Shows one shop product on a TV screen and lets the user order it, add it to the cart or view its
 * specs. The data comes either by product id, through getProductInfo, or by series id, through
 * getSeriesInfo and then getVideoInfo. Each path fills extInfo and the picture list, then calls
 * updateDisplay and updatePrice. The shared id field holds the selected option or video:
 * sub-product focus changes it, bindData highlights the page that matches it, and late video
 * responses for an older id are dropped. When the product carries videos, setMode switches between
 * the plain picture list, a small video above it and fullscreen video, while playNext cycles
 * through the videos.
 */
package com.melsadex.join.homed.stb.eshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayAdapter;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FixedOrderLinearLayout;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.cloud.model.BaseResponse;
import com.melsadex.cloud.model.payment.AddToCartRequest;
import com.melsadex.cloud.model.payment.OrderRequest;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.shopping.HomedProduct;
import com.melsadex.join.homed.lib.data.shopping.ReqProductInfo;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.input.NumberInputFragment;
import com.melsadex.join.homed.stb.pay.PayDialogUtil;
import com.melsadex.join.homed.stb.pay.PayUtils;
import com.melsadex.join.homed.stb.pay.PaymentManager;
import com.melsadex.join.homed.stb.util.HiddenApiReflection;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import ipanel.join.configuration.JoinFocusFinder;
import ipanel.join.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductDetailsFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener {

	/**
	 * Intent extra key for the product id; when it is non-empty the screen loads by product id,
	 * otherwise by the "series_id" extra.
	 */
	public static final String EXTRA_PID = "pid";
	
	static String TAG = ProductDetailsFragment.class.getSimpleName();
	
	/**
	 * Each tag is set on its button in addBtns and matched again in onClick to pick the action;
	 * the specs tag also gives that button the leftover width.
	 */
	static String
		TAG_ORDER = "order",
		TAG_ADD_TO_CART = "add_to_cart",
		TAG_WECHAT_APP = "wechat_app",
		TAG_SPECS = "specs"; //参数
	
	SelectorRelativeLayout root;
	ViewGroup rightWrap;
	TextView product_label;
	TextView num_label;
	ViewGroup num_wrap;
	TextView num;
	TextView num_hint;
	TextView price3;
	ViewPager2 sub_products;
	ListView imgList;
	TextView desc;
	TextView name;
	TextView price1, price2, price2_e;
	TextView imgHint;
	FixedOrderLinearLayout btn_line;
	TextView service;
	
	ViewGroup videoFrame;
	VideoSurface videoSurface;
	FrameLayout videoSmallHint;
	FrameLayout videoFullHint;
	TextView videoSmallHintText;
	
	Dialog dialog;
	
	/**
	 * id is the selected option or video id and changes as sub-product pages gain focus; seriesId
	 * and productid come from the intent and stay fixed.
	 */
	String id, seriesId, productid;
	
	ImageFetcher imgFetcher;
	
	SeriesInfo seriesInfo;
	Video video;
	
	ServiceHelper sHelper;
	ProductExtInfo extInfo;
	HomedProduct homedProduct;
	
	/**
	 * Pictures currently in imgList, kept so a new adapter is only set when the list actually
	 * differs (see listEq).
	 */
	List<String> picList;
	
	ThemeManager.Theme theme;
	ThemeManager.TitleLine lineConfig;
	VodPlayDataHelper vodPlayDataHelper;
	
	int mode = 0; //0: default, 1: video, 2:video fullscreen
	
	/**
	 * Does nothing when the mode is unchanged, so repeated focus events do not reset layout or
	 * focus; otherwise it resizes videoFrame and pushes imgList down by the video height.
	 */
	void setMode(int mode) {
		if(this.mode != mode) {
			Log.d(TAG, "setMode " + mode);
			this.mode = mode;
			// Both param objects are edited in place and written back; videoFrame's params are
			// applied once after the switch for every mode.
			ViewGroup.MarginLayoutParams
				mlp = (ViewGroup.MarginLayoutParams) imgList.getLayoutParams(),
				vmlp = (ViewGroup.MarginLayoutParams) videoFrame.getLayoutParams();
			int h;
			switch (mode) {
				case 0: //default
					videoFrame.setVisibility(View.GONE);
					videoSurface.setVisibility(View.GONE);
					mlp.topMargin = 0;
					imgList.setLayoutParams(mlp);
					
					rightWrap.setVisibility(View.VISIBLE);
					
					break;
				case 1: //video
					// Example: in mode 1 the frame becomes a 720dp square and imgList gets a 720dp
					// top margin, so the pictures start right under the video.
					h = SysUtils.dp2px(720);
					vmlp.width = h;
					vmlp.height = h;
					videoSurface.setScaleType(0);
					videoSurface.getHolder().setSizeFromLayout();
					videoSurface.setVisibility(View.VISIBLE);
					videoFrame.setVisibility(View.VISIBLE);
					videoSmallHint.setVisibility(View.VISIBLE);
					// Focus moves to the small-video target only if it sat on the fullscreen
					// target, so leaving fullscreen keeps focus inside the video frame.
					if(videoFullHint.hasFocus()) {
						videoSmallHint.requestFocus();
					}
					videoFullHint.setVisibility(View.GONE);
					
					mlp.topMargin = h;
					imgList.setLayoutParams(mlp);
					
					rightWrap.setVisibility(View.VISIBLE);
					break;
				case 2: //video fullscreen
					// A size of -1 is MATCH_PARENT, so the frame fills the fragment; the right
					// column is hidden so nothing covers the video.
					vmlp.width = -1;
					vmlp.height = -1;
					videoSurface.setScaleType(0);
					videoSurface.getHolder().setSizeFromLayout();
					videoSurface.setVisibility(View.VISIBLE);
					videoFrame.setVisibility(View.VISIBLE);
					videoFullHint.setVisibility(View.VISIBLE);
					// The fullscreen target takes focus so that OK and arrow keys land on the
					// video while it fills the screen.
					videoFullHint.requestFocus();
					videoSmallHint.setVisibility(View.GONE);
					
					mlp.topMargin = SysUtils.dp2px(720);
					imgList.setLayoutParams(mlp);
					
					rightWrap.setVisibility(View.GONE);
					break;
			}
			videoFrame.setLayoutParams(vmlp);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		theme = ThemeManager.forContext(ctx);
		
		// Builds the whole view tree in code: picture list on the left, a video frame over it and
		// the info column on the right; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		LayoutBuilder lb0, lb, lb1, lb2, builder = new LayoutBuilder(ctx, SelectorRelativeLayout.class); //root
		lb = builder.add(ListView.class).layout(728, -1).padding(0, 0, 8, 0);
		imgList = (ListView) lb.getView();
		imgList.setSelector(new ColorDrawable(0));
		imgList.setDividerHeight(0);
		imgList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		imgList.setTag(StbApp.tag_focus_type, new FocusConfig(null).noFocusFrame(true));
		
		imgHint = builder.addText(TextView.class).size(24).text("按【上/下】键查看产品详情").color(0xFFFFFFFF)
			.margin(32, 0, 32, 0).padding(18, 3, 18, 3)
			.bg(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(20)))
			.visibility(View.GONE).layout(-2, -2).getView();
		{
			lb = builder.add(RelativeLayout.class).layout(720, 720).visibility(View.GONE);
			videoFrame = (ViewGroup)lb.getView();
			videoSurface = (VideoSurface) lb.add(VideoSurface.class).layout(-1, -1).addRule(RelativeLayout.CENTER_IN_PARENT).visibility(View.GONE).getView();
			
			// The small-video overlay goes fullscreen on click and shows its hint only while it
			// has focus.
			lb = lb.add(FrameLayout.class).layout(-1, -1).touchFocusable(true)
					.click(v->setMode(2)).focus((v, hasFocus)->videoSmallHintText.setVisibility(hasFocus ? View.VISIBLE : View.GONE))
					.visibility(View.GONE);
			videoSmallHint = (FrameLayout) lb.getView();
			videoSmallHintText = (TextView) lb.addText(TextView.class).text("OK键全屏").size(theme.textDp30)
					.color(theme.primaryTextFocusColor)
					.bg(theme.getPrimaryFocusDrawable(SysUtils.dp2px(30))).layout(-2, 60).padding(30, 0, 30, 0)
					.margin(20, 0, 0, 20).visibility(View.GONE).gravity(Gravity.CENTER)
					.layoutGravity(Gravity.BOTTOM).getView();
			
			// Added to the video frame, not to the small overlay, so it stays a separate focus
			// target that is shown only in mode 2.
			videoFullHint = (FrameLayout) lb.parent().add(FrameLayout.class).layout(-1, -1)
				.touchFocusable(true).visibility(View.GONE).getView(); 
		}
		videoSurface.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
		videoSurface.setOnPreparedListener(player -> {
			
		});
		// Both normal completion and a playback error move on to the next video; the error
		// listener returns true so the error counts as handled.
		videoSurface.setOnCompletionListener(player -> {
			playNext();
		});
		videoSurface.setOnErrorListener((player, what, extra) -> {
			playNext();
			return true;
		});
		
		// The 720 left margin places the info column beside the picture or video column.
		lb = builder.add(LinearLayout.class).layout(-1, -1).margin(720, 0, 0, 0)
				.clip(false, false).orientation(LinearLayout.VERTICAL);
		rightWrap = (ViewGroup)lb.getView();
		{
			name = lb.addText(TextView.class).size(40).maxLines(2).ellipse(TextUtils.TruncateAt.END, -1)
					.layout(-1, -2).margin(30, 0, 40, 0).getView();
			
			desc = lb.addText(TextView.class).size(28).maxLines(2).ellipse(TextUtils.TruncateAt.END, -1)
					.layout(-1, -2).margin(30, 0, 6, 0).getView();
			
			price1 = lb.addText(TextView.class).size(24).singleLine(true)
					.layout(-1, -2).margin(30, 0, 40, 0).getView();
			lb0 = lb.add(LinearLayout.class).layout(-2, -2).orientation(LinearLayout.HORIZONTAL).margin(30, 0, 10, 0);
			price2 = lb0.addText(TextView.class).size(24).singleLine(true).layout(-2, -2).getView();
			price2_e = lb0.addText(TextView.class).size(24).singleLine(true).layout(-2, -2).getView();
			lb0 = lb0.parent();
			price3 = lb0.addText(TextView.class).size(24).color(ResUtils.tintAlpha(0.4f, 0xFFFFFFFF)).singleLine(true)
					.layout(-1, -2).margin(30, 0, 14, 0).getView();
			
			lb1 = lb.add(LinearLayout.class).layout(-1, -2).margin(30, 0, 28, 0).gravity(Gravity.CENTER_VERTICAL);
			{
				product_label = lb1.addText(TextView.class).size(24).singleLine(true)
						.layout(-2, -2).margin(0, 10, 0, 0).getView();
				
				sub_products = (ViewPager2) lb1.add(ViewPager2.class)
						.layout(-1, 44).padding(0, 0, 20, 0)
						.clip(false, false).getView();
			}
			
			lb1 = lb.add(LinearLayout.class).layout(-1, -2).margin(30, 0, 20, 0)
					.gravity(Gravity.CENTER_VERTICAL);
			{
				num_label = lb1.addText(TextView.class).size(24).singleLine(true)
						.layout(-2, -2).margin(0, 10, 0, 0).getView();
				
				lb2 = lb1.add(FrameLayout.class).layout(392, 44);
				num_wrap = (ViewGroup) lb2.getView();
				{
					// maxEms is also read by the key listener as the digit limit, so the quantity
					// takes at most two digits from the remote.
					num = lb2.addText(TextView.class).size(24).maxEms(2)
							.color(0xFFFFFFFF).bg(null)
							.gravity(Gravity.CENTER_VERTICAL).layout(-1, -2)
							.margin(16, 0, 0, 0).layoutGravity(Gravity.CENTER_VERTICAL)
							.getView();
					
					num_hint = lb2.addText(TextView.class).size(20)
							.layout(-2, -2).margin(0, 16, 0, 0).layoutGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL)
							.getView();
				}
			}
			
			// Zero-height weighted spacer that pushes the service line and buttons to the bottom
			// of the column.
			lb.add(View.class).layout(1, 0).weight(1);
			
			service = lb.addText(TextView.class).size(24).singleLine(true)
					.layout(-1, -2).margin(30, 0, 0, 0).getView();
			
			btn_line = (FixedOrderLinearLayout) lb.add(FixedOrderLinearLayout.class).layout(-1, 100)
					.margin(30, 20, 18, 44).clip(false, false).getView();
		}
		
		root = (SelectorRelativeLayout) builder.getView();
		
		return root;
	}
	
	/**
	 * Picks the next video of homedProduct in a loop, resolves its play URL and starts it; with no
	 * videos it returns to mode 0.
	 */
	private void playNext() {
		if(homedProduct != null && homedProduct.videos != null && homedProduct.videos.size() > 0) {
			if(currentVideoItem == null) {
				currentVideoItem = homedProduct.videos.get(0);
			} else {
				// Example: with three videos and the current one at index 2, (2 + 1) % 3 gives 0
				// and playback wraps to the first; an item that is not found gives -1 and also
				// lands on 0.
				int index = homedProduct.videos.indexOf(currentVideoItem),
						index2 = (index + 1) % homedProduct.videos.size();
				currentVideoItem = homedProduct.videos.get(index2);
			}
			Log.d(TAG, "playNext load " + currentVideoItem.name + ", url = " + currentVideoItem.url);
			Program program = new Program();
			// The video item's url must hold a numeric program id, since it is parsed with
			// Long.parseLong.
			program.id = Long.parseLong(currentVideoItem.url);
			program.type = 2; //media
			program.name = currentVideoItem.name;
			vodPlayDataHelper = new VodPlayDataHelper(program, sHelper);
			vodPlayDataHelper.load(new VodPlayDataHelper.OnDataResultListener() {
				@Override
				public void onDataResult(VodPlayDataHelper dataHelper, boolean success, String msg) {
					// The result is only used while a video mode is active, so a load that
					// finishes after the user returned to mode 0 does not start playback.
					if(mode != 0) {
						if(success) {
							videoSurface.setVideoURI(Uri.parse(dataHelper.getPlayUrl(null)));
							videoSurface.start();
						} else {
							Messager.show("视频加载异常 " + msg, 3000);
						}
					}
				}
			});
		} else {
			setMode(0);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets SurfaceView's static DEBUG flag through reflection; any failure is only logged, so
		// the screen still opens.
		try {
			Field field = HiddenApiReflection.findField(SurfaceView.class, "DEBUG");
			field.setAccessible(true);
			field.set(null, true);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		// One helper serves every request in this screen; each call sets its own root URL right
		// before calling.
		sHelper = ServiceHelper.createOneHelper();
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		imgFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 3);
		Intent intent = getActivity().getIntent();
		id = intent.getStringExtra("id");
		seriesId = intent.getStringExtra("series_id");
		productid = intent.getStringExtra(EXTRA_PID);
		theme = ThemeManager.getTheme(intent.getStringExtra("theme"));
		String target = intent.getStringExtra("_target_");
		// The title-line config is keyed by theme id plus the intent's "_target_" extra, for
		// example "blue_shop" for theme "blue" and target "shop", and it supplies per-button
		// styles.
		lineConfig = ThemeManager.getTitleLine(theme.id + "_" + target, target);
		applyTheme();
		
		product_label.setText("规格：");
		
		num_label.setText("数量：");
		num_hint.setText("用遥控器输入数量");
		num.setText("1");
		// Remote digit keys edit the quantity directly, with no input dialog.
		num_wrap.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					// Key codes 7 to 16 are KEYCODE_0 to KEYCODE_9, so code 9 gives "2"; when the
					// text already has two digits the new digit replaces it, for example "12" then
					// 5 gives "5".
					if(keyCode >= 7 && keyCode <= 16) {
						String val = String.valueOf(keyCode - 7);
						if(num.getText().length() < num.getMaxEms()) {
							num.setText(num.getText().toString() + val);
						} else {
							num.setText(val);
						}
						return true;
					} else if(keyCode == KeyEvent.KEYCODE_BACK) {
						String text = num.getText().toString();
						if(text.length() > 0) {
							num.setText(text.substring(0, text.length() - 1));
							return true;
						}
					}
				}
				return false;
			}
		});
		// OK opens a number pad seeded with the current text, and its result replaces the quantity
		// unchecked; checkNum validates it later.
		num_wrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = num.getText().toString();
				NumberInputFragment.create(null).input(str).title("输入数量").callback(new CallbackT<String>() {
							@Override
							public int onCallback(int type, String data) {
								num.setText(data);
								return 0;
							}
						}).start(getActivity());
			}
		});
		// While the picture list has focus the hint and scrollbar stay visible; for products with
		// videos, focus on the list hides the video (mode 0) and leaving it shows the small video
		// (mode 1).
		imgList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				imgHint.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				imgList.setScrollbarFadingEnabled(!hasFocus);
				if(homedProduct != null && homedProduct.videos != null && homedProduct.videos.size() > 0) {
					setMode(!hasFocus ? 1 : 0);
				}
			}
		});
		
		// The wrapper takes focus and both child texts copy its state, so they change look
		// together when it is focused.
		num_wrap.setFocusable(true);
		num.setDuplicateParentStateEnabled(true);
		num_hint.setDuplicateParentStateEnabled(true);
		
		if(!TextUtils.isEmpty(productid)) { //通过产品id查询产品信息
			getProductInfo();
		} else { //通过视频id查询视频信息
			getSeriesInfo();
		}
		
		// Started as soon as the screen opens, before any purchase click.
		PaymentManager.sMe.maybeGetPhoneNumber();
	}
	
	/**
	 * Sets the gradient background, the quantity box background and a themed vertical scrollbar
	 * thumb for imgList.
	 */
	private void applyTheme() {
		root.setBackground(StaticResources.buildRoundRect(new int[] {0xFF24242C, 0xFF303246}, GradientDrawable.Orientation.TOP_BOTTOM, 0));
		
		num_wrap.setBackground(theme.getStateListBgDrawable(SysUtils.dp2px(22), false));
		Drawable thumb = theme.getPrimaryFocusDrawable(SysUtils.dp2px(2));
		if(thumb instanceof GradientDrawable) {
			((GradientDrawable)thumb).setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
		}
		// Wraps the thumb drawable to a fixed 4dp width.
		thumb = DrawableCompat.wrap(thumb, SysUtils.dp2px(4), -1);
		SysUtils.setVerticalThumbDrawable(imgList, thumb);
	}
	
	/**
	 * Video item now playing, or null before the first playNext; playNext uses it to find the next
	 * index.
	 */
	HomedProduct.VideoItem currentVideoItem;
	
	/**
	 * Does nothing until extInfo exists; fills name, selling text, sub-product pages and service
	 * lines, then rebuilds the buttons.
	 */
	@Override
	public void updateDisplay() {
		super.updateDisplay();
		if(extInfo == null) {
			return;
		}
		name.setText(extInfo.series_second_name);
		// Falls back to the series abstract when the product has no selling points.
		desc.setText(TextUtils.isEmpty(extInfo.selling_points) 
				? extInfo.series_abstract : extInfo.selling_points);
		
		sub_products.setFocusItemOffset(-3);
		if(seriesInfo != null) {
			// A series lists its videos as pages, a product lists its options; series data wins
			// when both exist.
			sub_products.setAdapter(new SubProductAdapter(new ArrayList<>(seriesInfo.video_list)));
		} else if(homedProduct != null) {
			sub_products.setAdapter(new SubProductAdapter(new ArrayList<>(homedProduct.option)));
		}
		
		List<Number> items = extInfo.getSupportServices();
		if(items != null && items.size() > 0) {
			StringBuilder buf = new StringBuilder();
			for (Number number : items) {
				// Each service number is looked up as "product_service_N"; only number 1 has a
				// built-in default (seven-day returns), and other numbers with no configured text
				// are skipped.
				String item = StringConfig.getExtString("product_service_" + number, 
						(number != null && number.intValue() == 1) ? "7天无理由退货" : "");
				if(!TextUtils.isEmpty(item)) {
					buf.append(item);
				}
			}
			StringConfig.setHtmlText(service, buf.toString());
		}
		
		addBtns();
	}
	
	/**
	 * Renders price lines from extInfo, which must be non-null: deposit plus balance, or a
	 * discount against the original price, or just the original price, then third-party price and
	 * the preorder flow line.
	 */
	void updatePrice() {
		price2.setText("");
		price2_e.setText("");
		price2.setBackgroundDrawable(null);
		if(PayUtils.isValidPrice(extInfo.preorder_price)) { //预付金，尾款
			StringBuilder sb = new StringBuilder("定金 <font color='#D5241C'>￥<font size='48'>");
			sb.append(PayUtils.formatPrice(extInfo.preorder_price));
			sb.append("</font></font>");
			sb.append(" 尾款 ￥");
			sb.append(PayUtils.formatPrice(extInfo.down_payment));
			
			// The badge shows how much the deposit offsets, computed as origin_price minus
			// down_payment as integers; example: origin 1000 and balance 800 give 200 before
			// formatting.
			if(PayUtils.isValidPrice(extInfo.origin_price)) {
				sb.append(" &#160;&#160;<del>原价 ");
				sb.append(PayUtils.formatPrice(extInfo.origin_price));
				sb.append("</del>");
				
				price2.setBackgroundDrawable(StaticResources.buildRoundRect(0xFFFFDCC0, SysUtils.dp2px(4)));
				price2.setTextColor(0xFF513338);
				price2.setPadding(SysUtils.dp2px(8), SysUtils.dp2px(4), SysUtils.dp2px(8), SysUtils.dp2px(4));
				price2.setText("定金 ￥" + PayUtils.formatPrice(extInfo.preorder_price) + " 可抵 ￥" + 
						PayUtils.formatPrice(String.valueOf(Integer.parseInt(extInfo.origin_price) - Integer.parseInt(extInfo.down_payment))));
			}
			
			StringConfig.setHtmlText(price1, sb.toString());
		} else if(PayUtils.isValidPrice(extInfo.origin_price)) { //原价，折扣价
			StringBuilder sb = new StringBuilder("<font color='#D5241C'>￥<font size='48'>");
			// The discount badge appears only when the discount price is valid and differs from
			// the original; an equal discount price shows as the plain original price.
			if(PayUtils.isValidPrice(extInfo.discount_price) && !TextUtils.equals(extInfo.discount_price, extInfo.origin_price)) {
				sb.append(PayUtils.formatPrice(extInfo.discount_price));
				sb.append("</font></font>");
				sb.append(" &#160;&#160;<del>原价 ");
				
				sb.append(PayUtils.formatPrice(extInfo.origin_price));
				
				sb.append("</del>");
				
				price2.setBackgroundDrawable(StaticResources.buildRoundRect(0xFFFFDCC0, SysUtils.dp2px(4)));
				price2.setTextColor(0xFF513338);
				price2.setPadding(SysUtils.dp2px(8), SysUtils.dp2px(4), SysUtils.dp2px(8), SysUtils.dp2px(4));
				price2.setText(PayUtils.calcDisCount(extInfo.discount_price, extInfo.origin_price) + "折优惠");
			} else {
				sb.append(PayUtils.formatPrice(extInfo.origin_price));
				sb.append("</font></font>");
			}
			
			StringConfig.setHtmlText(price1, sb.toString());
		}
		
		// A space separates the third-party price only when price2 already holds badge text.
		if(extInfo.third_price > 0) {
			price2_e.setText((TextUtils.isEmpty(price2.getText()) ? "" : "  ")
					+ "第三方 ￥" + PayUtils.formatPrice(extInfo.third_price));
		}
		
		// Pay type 1 marks a preorder; this same test also switches the first button's label in
		// addBtns.
		List<Number> items = extInfo.getPayType();
		boolean preorder = items != null && items.contains(1);
		price3.setText(preorder ? "预订流程：付订金—网格员上门安装—付尾款" : "");
	}
	
	/**
	 * Rebuilds the four action buttons on every updateDisplay, so repeated calls never stack
	 * duplicates.
	 */
	private void addBtns() {
		btn_line.removeAllViews();
		List<Number> items = extInfo.getPayType();
		boolean preorder = items != null && items.contains(1);
		String[] texts = {
				preorder ? "立即预定" : "立即购买", 
				"加入购物车", 
				"小程序购买", 
				"参\n数"};
		String[] ids = {TAG_ORDER, TAG_ADD_TO_CART, TAG_WECHAT_APP, TAG_SPECS};
		LinearLayout btn;
		for (int i = 0; i < texts.length; i++) {
			final String id = ids[i];
			String text = texts[i];
			btn = (LinearLayout) ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp24);
			btn.setGravity(Gravity.CENTER);
			btn.setPadding(SysUtils.dp2px(4), 0, SysUtils.dp2px(4), 0);
			TextView txt = (TextView) btn.findViewById(ThemeWidgetBuilder.ID_NAME);
			txt.setSingleLine(false);
			txt.setMaxLines(2);
			txt.setText(text);
			// Buttons are 140dp wide with a 10dp gap before each one after the first; the specs
			// button uses weight 1 with width 0 to take the rest of the row.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(SysUtils.dp2px(140), -1);
			if(i > 0) {
				llp.leftMargin = SysUtils.dp2px(10);
			}
			if(TAG_SPECS.equals(id)) {
				llp.weight = 1;
				llp.width = 0;
			}
			// Per-button style and text overrides come from the title-line config by tag, and
			// default styling is used when there is no config.
			ThemeManager.ButtonItem buttonItem = lineConfig != null ? lineConfig.getOtherView(id) : null;
			ThemeWidgetBuilder.setButtonStyle(btn, theme, buttonItem, SysUtils.dp2px(6));
			ThemeWidgetBuilder.setButtonText(btn, buttonItem);
			btn.setOnFocusChangeListener(this);
			btn.setOnClickListener(this);
			btn.setTag(id);
			// Ids 1000 to 1003 give each button a stable view id; pressing down from any button
			// goes to imgList.
			btn.setId(1000 + i);
			btn.setNextFocusDownId(imgList.getId());
			btn_line.addView(btn, llp);
		}
	}
	
	/**
	 * Handles video and sub-product navigation keys first; unhandled keys go to the focus finder
	 * and then to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			// Back in fullscreen only shrinks the video back to mode 1 and does not leave the
			// screen.
			if(mode == 2) {
				setMode(1);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down from the video hides it and focuses the picture list.
			if(videoFrame.hasFocus()) {
				setMode(0);
				return imgList.requestFocus();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up from the picture list shows the small video and focuses it, but only for products
			// with videos; if focus fails the key falls through.
			if(imgList.hasFocus() && homedProduct != null && homedProduct.videos != null && homedProduct.videos.size() > 0) {
				setMode(1);
				if(videoFrame.requestFocus()) {
					return true;
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Right from the picture list jumps to the sub-product pager.
			if(imgList.hasFocus()) {
				if(sub_products.requestFocus()) {
					return true;
				}
			}
			break;
		default:
			break;
		}
		return JoinFocusFinder.getInstance().searchFocus(root, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
	}

	/**
	 * Dispatches by button tag; order and cart both require a positive quantity first.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(TAG_SPECS.equals(tag)) {
			showSpecs();
		} else if(TAG_ORDER.equals(tag)) {
			if(!checkNum()) {
				Messager.show("无效商品数量", 3000);
				return;
			}
			// Any earlier dialog is closed first; dialog stays null on the phone/address path, so
			// the show below only applies to the confirm dialog.
			dismissDlg();
			if(PaymentManager.sMe.requireSelectPhoneOrAddress()) {
				PaymentManager.sMe.selectPhoneAndAddress(new CallbackT<String>() {
					@Override
					public int onCallback(int type, String data) {
						// An empty selection cancels the order and returns -1.
						if(TextUtils.isEmpty(data)) {
							return -1;
						}
						ProductOrderFragment.pay(getActivity(), 1, 1, data, null, 
								new ProductOrderFragment.ProductOrder(extInfo, Integer.parseInt(num.getText().toString())));
						return 0;
					}
				});
			} else {
				Object extern_data = extInfo.extern_data;
				if(extern_data != null) {
					Log.d(TAG, "extern_data = " + extInfo.extern_data);
					Map<String, Object> extras = (Map) extInfo.extern_data;
				}
				// The confirm dialog returns an OrderRequest whose install type, pay type and
				// address drive the order.
				dialog = PayDialogUtil.getPaymentConfirmDialog(getActivity(), extInfo, theme, 
					new PayDialogUtil.DialogResultListener<OrderRequest>() {
						@Override
						public void onResult(OrderRequest result) {
							ProductOrderFragment.pay(getActivity(), result.install_type, result.paytype, 
									result.address.user_phone, result.address, 
									new ProductOrderFragment.ProductOrder(extInfo, Integer.parseInt(num.getText().toString())).order(result));
						}
					});
			}
			
			if (dialog != null) {
            	dialog.show();
            }
		} else if(TAG_ADD_TO_CART.equals(tag)) {
			addToCart();
		}
	}
	
	/**
	 * Sends an add-to-cart request for the selected id and quantity with the full extInfo
	 * attached, then shows the server's message or a default.
	 */
	private void addToCart() {
		if(!checkNum()) {
			Messager.show("无效商品数量", 3000);
			return;
		}
		AddToCartRequest req = new AddToCartRequest();
		req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
		req.user_id = HomedDataManager.getUserId() + "";
		req.product_id = id;
		req.shop_id = extInfo.providerid;
		req.extend = extInfo;
		req.count = Integer.parseInt(num.getText().toString());
		// Cart calls use a JSON content type and cloud headers set on the shared helper just
		// before the call.
		sHelper.setRootUrl(CloudApi.apiCart());
		sHelper.setContentType("application/json; charset=UTF-8");
		sHelper.setHeaders(CloudApi.getHeaders(true));
		sHelper.callServiceAsync(getActivity(), req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
			@Override
			public void onResponse(boolean status, BaseResponse result) {
				if(result == null || result.code != 0) {
					// A null result, or one with a nonzero code, counts as failure; the server
					// message is shown when present.
					Messager.show((result == null || result.msg == null) ? StringConfig.sCartAddFailed : result.msg, 
							3000);
				} else {
					Messager.show(StringConfig.sCartAddSuccess, 3000);
				}
			}
		});
	}
	
	/**
	 * Accepts only text that parses to an integer above 0; empty, "0", "00" or non-numeric text
	 * gives false.
	 */
	private boolean checkNum() {
		String text = num.getText().toString();
		if(TextUtils.isEmpty(text)) {
			return false;
		}
		try {
			return Integer.parseInt(text) > 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Opens a side panel with the spec text; video description is used first, otherwise product
	 * parameters as "name： value" lines, and nothing opens when there is no text or no activity.
	 */
	private void showSpecs() {
		Context ctx = getActivity();
		String text = null;
		if(video != null) {
			text = video.desc;
		} else if(homedProduct != null && homedProduct.parameter != null && homedProduct.parameter.size() > 0) {
			StringBuilder buf = new StringBuilder();
			for (HomedProduct.Parameter item: homedProduct.parameter) {
				buf.append(item.desc).append("： ").append(item.value).append("\n");
			}
			text = buf.toString();
		}
		if(ctx != null && text != null) {
			dialog = new BaseDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			LayoutBuilder lb, builder = new LayoutBuilder(ctx, FrameLayout.class);
			lb = builder.add(LinearLayout.class).layout(840, -1).layoutGravity(Gravity.RIGHT)
				.bg(StaticResources.buildRoundRect(new int[] {0, 0xEE000000, 0xEE000000, 0xEE000000}, 0))
				.padding(280, 40, 40, 0).orientation(LinearLayout.VERTICAL).clip(false, false);
			lb.addText(TextView.class).size(theme.textDp40).color(0xFFFFFFFF).text("参数").layout(-2, -2);
			TextView tv = lb.addText(TextView.class).size(theme.textDp30).color(0xFFFFFFFF).text(text)
					.layout(-2, -2).margin(0, 0, 36, 0).getView();
			// Arrow-key movement lets the remote scroll long spec text inside the panel.
			tv.setMovementMethod(new ArrowKeyMovementMethod());
			tv.setLineSpacing(SysUtils.dp2px(20), 1);
			dialog.setContentView((View) builder.getView());
			dialog.show();
		}
	}

	/**
	 * Loads a product by productid, which must be numeric; a reply without options closes the
	 * screen through onError.
	 */
	private void getProductInfo() { //通过产品id查询产品信息
		sHelper.setRootUrl(HomedAPI.HOST_SLAVE + "/shopping/get_productInfo");
		ReqProductInfo req = new ReqProductInfo();
		req.accesstoken = HomedDataManager.getToken();
		req.productid = Long.parseLong(productid);
		sHelper.callServiceAsync(getActivity(), req, HomedProduct.class, new ServiceHelper.ResponseHandlerT<HomedProduct>() {
			@Override
			public void onResponse(boolean status, HomedProduct result) {
				if(result != null && result.isSuccess() && result.option != null && result.option.size() > 0) {
					homedProduct = result;
					// The first option becomes the selected one, and its productid replaces id so
					// bindData highlights it.
					HomedProduct.Option option = homedProduct.option.get(0);
					extInfo = new ProductExtInfo(homedProduct, option);
					id = option.productid;
					updateDisplay();
					updatePrice();
					// Picture fallback: first the option's 1080 pictures; with 0 or 1 of them, the
					// product's 1080 pictures; if still empty, the product's pictures with an
					// empty size argument.
					List<String> pictures = option.getPictureList(1, "1080");
					if(pictures.isEmpty() || pictures.size() == 1) {
						pictures = homedProduct.getPictureList(1, "1080");
					}
					if(pictures.isEmpty()) {
						pictures = homedProduct.getPictureList(1, "");
					}
					Log.d(TAG, "video pictures = " + pictures);
					imgList.setAdapter(new PicAdapter(getActivity(), pictures));
					picList = pictures;

					// Starts the first video if there is one; mode 1 is set only when playNext
					// actually picked a video.
					playNext();
					if(currentVideoItem != null) {
						setMode(1);
					}
				} else {
					onError("获取商品信息异常");
				}
			}
		});
	}
	
	/**
	 * Loads the series with up to the configured page size of videos; at least one video is
	 * needed, otherwise the screen closes.
	 */
	private void getSeriesInfo() {
		sHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);
		params.put("seriesid", seriesId);
		params.put("pageidx", "1");
		params.put("pagenum", "" + BusinessConfig.sSeriesInfoReqMaxNum);
		params.put("isdesc", "2");
		sHelper.callServiceAsync(getActivity(), params, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {
			@Override
			public void onResponse(boolean status, SeriesInfo result) {
				if(result != null && result.isSuccess() && result.video_list != null && result.video_list.size() > 0) {
					seriesInfo = result;
					seriesInfo.series_id = Long.parseLong(seriesId);
					// When the intent's id is the series id itself, the first video is taken as
					// the selected item.
					if(TextUtils.equals(id, seriesId)) {
						id = result.video_list.get(0).video_id;
					}
					getVideoInfo(0);
				} else {
					onError("获取商品信息异常");
				}
			}
		});
	}
	
	/**
	 * Loads one video by the current id; type 0 is the first load and also refreshes the whole
	 * display, type 1 comes from sub-product focus and only updates price and pictures.
	 */
	private void getVideoInfo(final int type) { //通过视频id查询视频信息
		// The id at request time is kept so that a reply arriving after focus moved to another
		// video is dropped.
		final String lastId = id;
		sHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
		RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);
		params.put("videoid", id);
		params.put("picturetype", "1");
		sHelper.callServiceAsync(getActivity(), params, Video.class, new ServiceHelper.ResponseHandlerT<Video>() {
			@Override
			public void onResponse(boolean status, Video result) {
				if(!TextUtils.equals(lastId, id)) {
					Log.d(TAG, "drop unmatch resp lastId = " + lastId + ", id=" + id);
					return;
				}
				if(result != null && result.isSuccess()) {
					video = result;
					video.video_id = id;
					List<String> pictures = video.getPictureList(1, "1080");
					Log.d(TAG, "video pictures = " + pictures);
					// The picture list is replaced only when it is non-empty and differs, so
					// moving between videos with the same pictures keeps the list's scroll
					// position.
					if (pictures != null && pictures.size() > 0
							&& !listEq(pictures, picList)) {
						picList = pictures;
						imgList.setAdapter(new PicAdapter(getActivity(), picList));
					}
					
					// extInfo is rebuilt from series and video data before updatePrice, which
					// reads it.
					extInfo = new ProductExtInfo(seriesId, id, seriesInfo, video);
					updatePrice();
					if(type == 0) {
						updateDisplay();
					}
				} else {
					onError("获取商品信息异常");
				}
				
			}
		});
	}

	/**
	 * Compares two lists element by element; a null list counts as unequal, so the first load
	 * always sets an adapter.
	 */
	private boolean listEq(List<String> l1, List<String> l2) {
		if(l1 == null || l2 == null) {
			return false;
		}
		if(l1.size() != l2.size()) {
			return false;
		}
		for (int i = 0; i < l1.size(); i++) {
			if(!TextUtils.equals(l1.get(i), l2.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the message and then closes the hosting activity, ending the screen.
	 */
	void onError(String msg) {
		Messager.show(msg, 3000);
		Activity activity = getActivity();
		if(activity != null) {
			activity.finish();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Always clears the field, even when the dialog was already hidden.
	 */
	private void dismissDlg() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Closes any dialog, stops the image fetcher and clears the helper's callback handler.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissDlg();
		imgFetcher.stopFetcher();
		sHelper.clearCallbackHandler();
	}
	
	/**
	 * One image row per picture URL, scaled to fit the list width; recycled rows are reused and
	 * reloaded through the shared fetcher.
	 */
	class PicAdapter extends ArrayAdapter<String> {

		public PicAdapter(Context context, List<String> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				ImageView img = new ImageView(parent.getContext());
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				img.setAdjustViewBounds(true);
				convertView = img;
				ListView.LayoutParams llp = new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(llp);
			}
			imgFetcher.loadImage(getItem(position), convertView);
			return convertView;
		}
		
	}
	
	/**
	 * Pages of series videos or product options; focusing a page makes it the selected item and
	 * refreshes the price.
	 */
	class SubProductAdapter extends ArrayPagerAdapter<Object>
	implements View.OnFocusChangeListener {

		ThemeManager.ButtonItem buttonItem;
		TextPaint textPaint;
		
		SubProductAdapter(List<Object> items) {
			if(lineConfig != null) {
				this.buttonItem = lineConfig.getOtherView("sub");
			}
			// The text size comes from the "sub" button config when present, otherwise 28dp; the
			// paint is only used to measure page widths.
			int size = buttonItem != null ? buttonItem.getTextSize(theme, theme.textDp28) 
					: theme.textDp28;
			textPaint = new TextPaint();
			textPaint.setTextSize(SysUtils.dp2px(size));
			setItems(items);
		}
		
		@Override
		public void bindData(View page, int position) {
			Object obj = getItem(position);
			String objId = null;
			TextView txt = (TextView) page.findViewById(ThemeWidgetBuilder.ID_NAME);
			if(obj instanceof Video) {
				Video data = (Video) obj;
				txt.setText(data.video_name);
				objId = data.video_id;
			} else if(obj instanceof HomedProduct.Option) {
				HomedProduct.Option data = (HomedProduct.Option) obj;
				txt.setText(data.title);
				objId = data.productid;
			}
			// A page counts as selected when its video or option id equals the fragment's id, so
			// one page is highlighted at a time.
			boolean selected = TextUtils.equals(objId, id);
			
			Drawable bg = page.getBackground();
			if(bg != null) {
				bg.setAlpha(selected ? 255 : 0);
			}
			page.setSelected(selected);
			txt.setAlpha(selected ? 1.0f : 0.6f);
			page.setTag(obj);
			// Up from any page goes back to the picture list.
			page.setNextFocusUpId(imgList.getId());
		}
		
		@Override
		public View createView(ViewGroup parent, int position) {
			float radius = SysUtils.dp2px(22);
			View page;
			page = ThemeWidgetBuilder.buildButton(parent.getContext(), theme, theme.textDp28);
			ThemeWidgetBuilder.setButtonStyle(page, theme, buttonItem, radius);
			page.setFocusableInTouchMode(true);
			page.setOnFocusChangeListener(this);
			return page;
		}
		/**
		 * Sizes each page to its label: text width plus 30dp, as a share of 448dp, capped at 0.9.
		 */
		@Override
		public float getPageWidth(int position) {
			Object obj = getItem(position);
			String text = "";
			if(obj instanceof Video) {
				Video data = (Video) obj;
				text = data.video_name;
			} else if(obj instanceof HomedProduct.Option) {
				HomedProduct.Option data = (HomedProduct.Option) obj;
				text = data.title;
			}
			if(text == null) {
				text = "";
			}
			float w = textPaint.measureText(text);
			// Example: a 200px label at 1px per dp gives (30 + 200) / 448 ≈ 0.51 of the pager
			// width.
			return Math.min((SysUtils.dp2px(30) + w) / SysUtils.dp2px(448.0f), 0.9f);
		}
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Object obj = v.getTag();
			if(hasFocus) {
				if(obj instanceof Video) {
					Video data = (Video)obj;
					// Focusing another video sets id, reloads its info with type 1 and rebinds the
					// pages so the highlight moves.
					if(!TextUtils.equals(data.video_id, id)) {
						id = data.video_id;
						getVideoInfo(1);
						sub_products.rebindDataSet();
					}
				} else if(obj instanceof HomedProduct.Option) {
					HomedProduct.Option opt = (HomedProduct.Option)obj;
					if(!TextUtils.equals(opt.productid, id)) {
						id = opt.productid;
						extInfo = new ProductExtInfo(homedProduct, opt);
						updatePrice();
						sub_products.rebindDataSet();
						
						List<String> pictures = opt.getPictureList(1, "1080");
						// Option pictures replace the list only when there are more than one and
						// they differ; otherwise the current pictures stay.
						if (pictures.size() > 1 && !listEq(pictures, picList)) {
							picList = pictures;
							imgList.setAdapter(new PicAdapter(getActivity(), picList));
						}
					}
				}
			}
		}
	}
}
