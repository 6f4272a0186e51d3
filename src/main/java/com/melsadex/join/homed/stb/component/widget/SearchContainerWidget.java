/*
 * Couples a text field to a ListContainerWidget of results. Each text change restarts a delayed
 * search runnable. When it runs, it reads the field and calls the container's source, then binds
 * the answer to the result widget only if the field still holds the same keyword. Rebinding the
 * container clears the field and searches at once, and state, image and destroy calls are
 * forwarded to the result widget.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.component.DataHelper;
import com.melsadex.join.homed.stb.component.ds.ListContainer;
import com.melsadex.join.homed.stb.component.ds.SearchContainer;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.Collections;

/**
 * A keyword field above a list of results. Half a second after the keyword last changed, the
 * source is called with it as "keyword" and the answered list is shown.
 */
public class SearchContainerWidget extends BaseContainerWidget<SearchContainer> implements TextWatcher {
    /**
     * In milliseconds, as postDelayed takes them.
     */
    static final long SEARCH_DELAY = 500;

    protected EditText keywordView;
    protected ListContainerWidget resultWidget;

    final Runnable search = new Runnable() {
        @Override
        public void run() {
            // The keyword is read when the search runs, not when it was scheduled, so only the
            // latest text is sent.
            final String keyword = keywordView.getText().toString();
            if (mContainer == null) {
                return;
            }
            DataHelper.callDS(serviceHelper, getContext(), mContainer.source,
                    Collections.singletonMap("keyword", keyword), ListContainer.class,
                    new ServiceHelper.ResponseHandlerT<ListContainer>() {
                        @Override
                        public void onResponse(boolean success, ListContainer result) {
                            // Answers for an older keyword are dropped, so a slow reply cannot
                            // replace the results of a newer search.
                            if (success && keyword.equals(keywordView.getText().toString())) {
                                resultWidget.bind(imageFetcher, serviceHelper, theme, result);
                            }
                        }
                    });
        }
    };

    public SearchContainerWidget(Context context) {
        super(context);
        keywordView = new EditText(context);
        keywordView.setId(View.generateViewId());
        keywordView.setSingleLine();
        keywordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        keywordView.addTextChangedListener(this);
        addView(keywordView, new LayoutParams(LayoutParams.MATCH_PARENT, SysUtils.dp2px(70)));
        resultWidget = new ListContainerWidget(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, keywordView.getId());
        addView(resultWidget, lp);
    }

    @Override
    protected void updateData() {
        super.updateData();
        keywordView.setHint(mContainer == null ? null : mContainer.hint);
        // setText(null) fires afterTextChanged, which schedules a delayed search. Removing that
        // and posting at once leaves a single immediate search for the empty keyword.
        keywordView.setText(null);
        removeCallbacks(search);
        post(search);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each change cancels the pending search, so typing "a" and then "b" 200 ms later sends
        // one search, for "ab", 500 ms after "b".
        removeCallbacks(search);
        postDelayed(search, SEARCH_DELAY);
    }

    @Override
    protected void onActiveChange(boolean isActive) {
        super.onActiveChange(isActive);
        resultWidget.setActive(isActive);
    }

    @Override
    protected void onIdleChange(boolean isIdle) {
        super.onIdleChange(isIdle);
        resultWidget.setIdle(isIdle);
    }

    @Override
    public void releaseImages() {
        super.releaseImages();
        resultWidget.releaseImages();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Keeps a pending search from running after destroy.
        removeCallbacks(search);
        resultWidget.destroy();
    }
}
